/*
 * A ScrollView that forces the immediate flag to true, so a child's requested rectangle jumps into
 * view instead of scrolling smoothly.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class EditorScrollView extends ScrollView {

    public EditorScrollView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        return super.requestChildRectangleOnScreen(child, rect, true);
    }

}
