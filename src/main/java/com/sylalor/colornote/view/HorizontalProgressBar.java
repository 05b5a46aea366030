/*
 * A view that draws a CircularProgressDrawable as its background, runs it only while visible, and
 * lets setProgressBarColor recolour it.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalProgressBar extends View {

    CircularProgressDrawable progressDrawable;

    public HorizontalProgressBar(Context context, AttributeSet attr) {
        super(context, attr);

        progressDrawable = new CircularProgressDrawable(context, this);
        setBackgroundDrawable(progressDrawable);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // progressDrawable is null until the constructor assigns it, so calls before then return
        // early.
        if (progressDrawable == null) {
            return;
        }
        // changedView may be an ancestor, so the view's own visibility is checked as well.
        if (visibility == View.VISIBLE && (getVisibility() == View.VISIBLE)) {
            progressDrawable.start();
        } else {
            progressDrawable.stop();
        }
    }

    public void setProgressBarColor(int color) {
        progressDrawable.setColors(color);
        progressDrawable.setAlphaScale(0.26f);

    }

}
