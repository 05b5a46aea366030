/*
 * Debounces item clicks with a single last-click time shared by every item, so a click on one item
 * blocks a quick click on any other; the default interval is 200 ms.
 */
package com.sylalor.colornote.view;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class DebouncedItemClickListener implements AdapterView.OnItemClickListener {
    private final long interval;
    /**
     * Null until the first click, so the first click always passes.
     */
    private Long lastClickTime;

    public DebouncedItemClickListener(long minimumInterval) {
        interval = minimumInterval;
    }

    public abstract void onDebouncedItemClick(AdapterView<?> parent, View clickedView, int position,
            long id);

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        long now = SystemClock.uptimeMillis();
        if (lastClickTime == null || now - lastClickTime > interval) {
            onDebouncedItemClick(parent, clickedView, position, id);
        }
        // Updated even for dropped clicks: with 200 ms, taps at 0, 150 and 300 ms pass only the
        // first.
        lastClickTime = now;
    }

    public DebouncedItemClickListener() {
        this(200);
    }
}
