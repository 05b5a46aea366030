/*
 * An image button whose long press can show a title toast just below it, and whose layout requests
 * can be suppressed. setTitle installs or removes the long-click listener that calls
 * showTitleToast.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.Toaster;

public class MyImageButton extends androidx.appcompat.widget.AppCompatImageButton {

    int titleResId;
    boolean blockLayout;

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showTitleToast() {
        Toast toast = Toaster.createToastFromResource(getContext(), titleResId, Toast.LENGTH_SHORT);
        // The toast is shifted 120 dp left of the button's left edge: left 300 px at density 2
        // gives x = 300 − 240 = 60.
        final int delta = ViewUtils.dpToPx(getContext(), 120);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, getLeft() - delta, getBottom());
        toast.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void requestLayout() {
        // While blocked, layout requests from this button are dropped, so changes to it trigger no
        // layout pass until setBlockLayout(false).
        if (blockLayout == false) {
            super.requestLayout();
        }
    }

    public void setBlockLayout(boolean b) {
        blockLayout = b;
    }

    public void setTitle(int resId) {
        titleResId = resId;
        // Resource id 0 means no title, so long press gets no handler.
        if (resId == 0) {
            setOnLongClickListener(null);
        } else {
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    showTitleToast();
                    return true;
                }
            });
        }
    }
}
