package com.dalrito.Wheel;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
    /**
     * Gets items amount
     * @return the items amount
     */
    public int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index
     * @return the wheel item text or null
     */
    public String getItem(int index);

    /**
     * Get maximum length of text item.
     * It is used to determine the width of wheel if no view is specified.
     *
     * @return the maximum length of text item
     */
    public int getMaximumLength();
}
