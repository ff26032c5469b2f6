package com.dalrito.Wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {

    /**
     * Get items amount.
     * @return the items amount
     */
    public int getItemsCount();

    /**
     * Gets a wheel item view by index.
     * @param index the item index
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item view
     */
    public View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Get empty view to use when display data source.
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the empty wheel item view
     */
    public View getEmptyItem(View convertView, ViewGroup parent);


    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter.
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);

}
