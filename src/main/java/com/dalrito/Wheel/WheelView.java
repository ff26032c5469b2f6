package com.dalrito.Wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

/**
 * Wheel view: the current item in the middle, its neighbours above and below.
 * A vertical drag moves the current item by one for each item height dragged.
 */
public class WheelView extends LinearLayout {

    // Items shown at once, the current one in the middle
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;

    // Eases the items' move while the drag is between two items
    private Interpolator interpolator = new LinearInterpolator();

    // Touch position where the current item was last changed
    private float lastTouchedY;

    // Redraws the wheel when the adapter's data changes
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildItems();
        }

        @Override
        public void onInvalidated() {
            buildItems();
        }
    };

    /**
     * Constructor
     */
    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Sets the adapter of the wheel's items
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (this.viewAdapter != null) {
            this.viewAdapter.registerDataSetObserver(dataObserver);
        }
        buildItems();
    }

    /**
     * Sets the current item, kept within the adapter's items
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        currentItem = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        buildItems();
    }

    /**
     * Sets the interpolator that eases the items' move
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    private void buildItems() {
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        for (int i = 0; i < VISIBLE_ITEMS; i++) {
            int index = currentItem - VISIBLE_ITEMS / 2 + i;
            View item = (index >= 0 && index < viewAdapter.getItemsCount())
                    ? viewAdapter.getItem(index, null, this)
                    : viewAdapter.getEmptyItem(null, this);
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int itemHeight = getHeight() / VISIBLE_ITEMS;
        if (viewAdapter == null || itemHeight == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchedY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the next items to the middle
                float dragged = lastTouchedY - event.getY();
                int steps = (int) (dragged / itemHeight);
                if (steps != 0) {
                    lastTouchedY -= steps * itemHeight;
                    dragged -= steps * itemHeight;
                    setCurrentItem(currentItem + steps);
                }
                float offset = interpolator.getInterpolation(Math.abs(dragged) / itemHeight) * itemHeight;
                setItemsOffset(dragged > 0 ? -offset : offset);
                break;
            default:
                // The drag ends on the current item
                setItemsOffset(0);
                break;
        }
        return true;
    }

    private void setItemsOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }
}
