/*
 * A ViewPager with a flag that locks it on the current page, and that reports certain exceptions
 * from drawing and touch handling once instead of letting them propagate.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

/**
 * While paging is disabled, touch interception, touch handling and executeKeyEvent(KeyEvent) all return false
 * without reaching the superclass.
 */
public class MyViewPager extends ViewPager {

    /**
     * Defaults to false, so paging works until disablePaging is called.
     */
    private boolean pagingDisabled;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Disables page scrolling. */
    public void disablePaging() {
        pagingDisabled = true;
    }

    /** Enables page scrolling. */
    public void enablePaging() {
        pagingDisabled = false;
    }


    @Override
    public void draw(Canvas canvas) {
        try {
            // On a NullPointerException the rest of this frame's drawing is abandoned after the
            // report.
            super.draw(canvas);
        } catch (NullPointerException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("ViewPager Bug 3");
            report.setThrowable(e);
            report.send();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The && short-circuits, so while disabled the superclass never sees the event and
            // starts no drag; an exception also yields false.
            return !pagingDisabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("ViewPager Bug 1");
            report.setThrowable(e);
            report.send();
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return !pagingDisabled && super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("ViewPager Bug 2");
            report.setThrowable(e);
            report.send();
        }

        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // Unlike the touch methods, exceptions here are not caught.
        return !pagingDisabled && super.executeKeyEvent(event);
    }
}
