/*
 * A read-mostly lined text view that draws the same ruled lines as the editable field and maps
 * touch points to character offsets. The constructor builds a gesture detector, installs a custom
 * selection menu where supported, and sets guarded spannable and editable factories. onTouchEvent
 * feeds every event to the detector before the superclass and combines both results. Exceptions
 * from touch, long-click and context-menu handling show an error toast, are reported, or both.
 * Text drawing is not guarded here.
 */
package com.sylalor.colornote.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class LinedTextView extends ThemedEditText{
    private Rect mLineBounds = new Rect();

    private GestureDetector gestureDetector;

    private Paint mLinePaint = new Paint();

    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLinePaint.setStyle(Paint.Style.STROKE);
        // onDown returns true so the detector reports down events as consumed; onTouchEvent then
        // returns true and the view keeps receiving the rest of the gesture even when the
        // superclass declines it.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        if (ThemeUtils.supportsCustomSelectionMenu()) {
            setCustomSelectionActionModeCallback(new TextSelectionCallback(this));
        }

        setSpannableFactory(GuardedSpannableFactory.getInstance());
        setEditableFactory(GuardedEditableFactory.getInstance());
    }

    /**
     * Turns a view coordinate into a character offset. Padding is subtracted, the point is clamped
     * into the content area, and scroll is added before the layout lookup. With left padding 10, x
     * = 5 becomes 0, the first column. Returns -1 if the layout rejects the position.
     */
    public int getOffsetForPoint(int x, int y) {
        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();

        // Clamp the position to inside of the view.
        if (x < 0) {
            x = 0;
        } else if (x >= getWidth() - getTotalPaddingRight()) {
            x = getWidth() - getTotalPaddingRight() - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= getHeight() - getTotalPaddingBottom()) {
            y = getHeight() - getTotalPaddingBottom() - 1;
        }

        x += getScrollX();
        y += getScrollY();

        Layout layout = getLayout();
        // The line is chosen from y alone, so points above or below the text resolve to the first
        // or last line.
        int line = layout.getLineForVertical(y);
        try {
            return layout.getOffsetForHorizontal(line, x);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getLineCount();

        Rect r = mLineBounds;
        Paint paint = mLinePaint;

        int baseline = 0;
        for (int i = 0; i < count; i++) {
            baseline = getLineBounds(i, r);
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        }

        // Fills the remaining height with rules at line-height spacing, ending with one at or past
        // the bottom edge.
        while (baseline < getHeight()) {
            baseline = baseline + getLineHeight();
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        try {
            // Every caught case returns false. ClassCastException shows a toast without a report,
            // and clipboard IllegalStateException is reported without a toast.
            return super.onTextContextMenuItem(id);

        } catch (SecurityException e) {
            ReportBuilder report = Reporter.newReport();
            report.error("LinedTextView onTextContextMenu");
            report.setParam("TextView.onTextContextMenuItem:" + id + ":" + "SecurityException ");
            report.send();
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } catch (ClassCastException e) {
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            ReportBuilder report = Reporter.newReport();
            report.error("!!lined clipboard!!");
            report.setParam("TextView.onTextContextMenuItem:" + id + ":" + e.getMessage());
            report.send();
            return false;
        } catch (RuntimeException e) {
            ReportBuilder report = Reporter.newReport();
            report.error("LinedTextView onTextContextMenu");
            report.setParam("TextView.onTextContextMenuItem:" + id + ":" + e.getMessage());
            report.send();
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs before the superclass, so the detector sees every event even if the superclass then
        // throws.
        boolean nature = gestureDetector.onTouchEvent(event);
        boolean result = false;
        try {
            result = super.onTouchEvent(event);
        } catch (ActivityNotFoundException e) {
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } catch (IndexOutOfBoundsException e) {
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("Security Exception");
            report.setParam(e.getMessage());
            report.send();
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedTextView OnTouch");
            report.setParam(e.getMessage());
            report.send();
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        } catch (ClassCastException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.critical("LinedTextView ClassCastException");
            report.setThrowable(e);
            report.send();
        } catch (IllegalStateException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedTextView onTouch 3 : StartDragAndDrop");
            report.setThrowable(e);
            report.send();
        }
        // Both results are already computed; the event counts as handled if either the detector or
        // the superclass handled it.
        return result | nature;
    }

    @Override
    public boolean performLongClick() {
        try {
            return super.performLongClick();
        } catch (IllegalStateException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedTextView performLongClick: StartDragAndDrop");
            report.setThrowable(e);
            report.send();
        }
        return false;
    }

    public void setColor(int color) {

        ThemeManager theme = ThemeManager.getInstance(getContext());

        mLinePaint.setColor(theme.getLineColor(color));
        setBackgroundColor(theme.getBackgroundColor(color));
    }

    /**
     * Attaches the listener to the detector made in the constructor, replacing any earlier one.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean getFreezesText() {
        return false;
    }
}
