package com.dalrito.Wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Abstract wheel adapter that shows each item as a centred text view.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    // Current context
    protected Context context;

    // Empty items resources, -1 for a blank text view
    private int emptyItemResourceId;

    // Observers of the adapter's data
    private DataSetObservable datasetObservable = new DataSetObservable();

    /**
     * Constructor
     * @param context the current context
     */
    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sets the layout of empty items
     * @param emptyItemResourceId the layout resource id, or -1 for a blank text view
     */
    public void setEmptyItemResource(int emptyItemResourceId) {
        this.emptyItemResourceId = emptyItemResourceId;
    }

    /**
     * Returns the text of the item with the given index
     * @param index the item index
     * @return the text of the item
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = (convertView instanceof TextView) ? (TextView) convertView : newTextView();
        view.setText(getItemText(index));
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = (emptyItemResourceId == -1) ? newTextView()
                    : LayoutInflater.from(context).inflate(emptyItemResourceId, parent, false);
        }
        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        datasetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        datasetObservable.unregisterObserver(observer);
    }

    private TextView newTextView() {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
