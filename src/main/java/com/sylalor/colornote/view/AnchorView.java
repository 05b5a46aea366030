/*
 * A plain View that passes its own window attach and detach events to registered listeners.
 * Listeners join through addListener and leave when onChanged is called with them. The
 * copy-on-write list lets a listener be removed during a callback loop without disturbing that
 * loop.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

public class AnchorView extends View implements NoteChangeListener {
    /**
     * Iteration reads a snapshot. Adding one listener twice notifies it twice, and each remove
     * drops a single occurrence.
     */
    private CopyOnWriteArrayList<WindowAttachListener> listeners = new CopyOnWriteArrayList<WindowAttachListener>();

    public AnchorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onChanged(WindowAttachListener listener) {
        listeners.remove(listener);
    }

    public void addListener(WindowAttachListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        // super runs first, so the view counts as attached before any listener is told.
        super.onAttachedToWindow();
        for (WindowAttachListener listener : listeners) {
            listener.onViewAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (WindowAttachListener listener : listeners) {
            listener.onViewDetachedFromWindow(this);
        }
    }
}
