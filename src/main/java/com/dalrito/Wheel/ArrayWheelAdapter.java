package com.dalrito.Wheel;

import android.content.Context;

/**
 * Adapter class for Wheel view.
 * Contains values that will be presented in a wheel view.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    // items
    private T items[];

    /**
     * Contructor
     */
    public ArrayWheelAdapter(Context context, T items[]) {
        super(context);

        //Set the empty item resource id to -1
        setEmptyItemResource(-1);

        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        CharSequence retValue = null;
        if (index >= 0 && index < items.length) {
            T item = items[index];
            if (item instanceof CharSequence) {
                retValue = (CharSequence) item;
            } else {
                retValue = item.toString();
            }
        }
        return retValue;
    }

}
