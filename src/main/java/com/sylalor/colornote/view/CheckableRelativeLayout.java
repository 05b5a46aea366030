/*
 * A RelativeLayout that implements Checkable and reports each setChecked call to one optional
 * listener. It also paints an optional foreground drawable over its children, stretched to the
 * full view on every draw.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    Drawable foregroundDrawable;
    boolean checked;
    CheckedListener listener;

    public static interface CheckedListener {
        void onCheckedChanged(boolean isChecked);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reused on every draw so that drawing does not allocate a new Rect each frame.
     */
    final Rect bounds = new Rect();

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the foreground drawable covers them.
        super.draw(canvas);
        if (foregroundDrawable != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            foregroundDrawable.setBounds(bounds);
            foregroundDrawable.draw(canvas);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean ok) {
        // The listener hears every call, even when the value does not change. The view is not
        // redrawn here.
        checked = ok;
        if (listener != null) {
            listener.onCheckedChanged(ok);
        }
    }

    public void setForegroundDrawable(Drawable drawable) {
        foregroundDrawable = drawable;
        // Forces a redraw so that the new foreground, or its removal, shows up.
        invalidate();
    }

    public void setListener(CheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

}
