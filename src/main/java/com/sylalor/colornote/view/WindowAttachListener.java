/*
 * Callbacks for a view being attached to or detached from a window.
 */
package com.sylalor.colornote.view;

import android.view.View;

public interface WindowAttachListener {
    void onViewAttachedToWindow(View v);

    void onViewDetachedFromWindow(View v);
}
