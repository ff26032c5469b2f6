package com.dalrito.Wheel;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called whenever whenever Wheel is being scrolled
 * <p>The onScrollingFinished() method is called after Wheel was scrolled
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
