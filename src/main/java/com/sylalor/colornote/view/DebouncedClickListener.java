/*
 * Debounces clicks per view. onClick stores the uptime of every click and calls onDebouncedClick
 * only when more than the interval has passed since that view's previous click. The map holds its
 * view keys weakly.
 */
package com.sylalor.colornote.view;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ignores a click on a view that follows the previous click on the same view within the interval.
 */

public abstract class DebouncedClickListener implements View.OnClickListener {
    private final long interval;
    private Map<View, Long> lastClickTimes;

    public DebouncedClickListener(long minimumInterval) {
        interval = minimumInterval;
        lastClickTimes = new WeakHashMap<>();
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public final void onClick(View clickedView) {
        Long lastTime = lastClickTimes.get(clickedView);
        long now = SystemClock.uptimeMillis();
        // Stored before the check, so rapid clicking extends the block: with 150 ms, clicks at 0,
        // 100 and 200 ms pass only the first.
        lastClickTimes.put(clickedView, now);
        if (lastTime == null || now - lastTime > interval) {
            onDebouncedClick(clickedView);
        }
    }

    public DebouncedClickListener() {
        this(150);
    }
}
