/*
 * An editable note field that draws ruled lines under each text line and tracks the word under the
 * cursor. onDraw paints one line per text line, fills the rest of the view with lines at
 * line-height spacing, then lets the superclass draw the text on top. Text and cursor changes go
 * through updateCurrentWord, which stores the word and its range in shared fields. It then posts
 * wordNotifier on the view's handler, so only the last change within 100 ms reaches the word
 * listener. Touch, long-click, context-menu and draw exceptions from the superclass are caught and
 * reported instead of propagating.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class LinedEditText extends SpanSafeEditText {
    /**
     * Reused on every draw so drawing allocates no Rect; getLineBounds overwrites it for each
     * line.
     */
    private Rect mLineBounds = new Rect();

    /**
     * Stroke style is set in the constructor; the color comes only from setColor, so until then
     * the paint keeps its default color.
     */
    private Paint mLinePaint = new Paint();

    /**
     * Stays null until setOnDoubleTapListener is called, and onTouchEvent skips it while null.
     */
    private GestureDetector mDoubleTapDetector;

    private OnWordChangedListener wordListener;
    private OnSelectionChangedListener selectionListener;

    /**
     * wordStart, wordEnd and fromTyping describe the latest detected word; wordNotifier reads them
     * when it runs, so the listener gets the newest values, not those of the call that posted it.
     */
    private int wordStart = 0;
    private int wordEnd = 0;
    private boolean fromTyping = false;

    /**
     * Must not be null when updateCurrentWord compares it; the constructor sets it to "".
     */
    private String currentWord;

    /**
     * Gaining focus leaves the selection where it is, because the default onTakeFocus behaviour is
     * replaced by an empty body.
     */
    class NoFocusArrowMovement extends ArrowKeyMovementMethod {
        @Override
        public void onTakeFocus(TextView widget, Spannable text, int dir) {
        }
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLinePaint.setStyle(Paint.Style.STROKE);

        // Calls to updateCurrentWord made during the superclass constructor return early because
        // no word listener is set yet, so this assignment is in place before any comparison runs.
        currentWord = "";

        setMovementMethod(new NoFocusArrowMovement());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getLineCount();

        Rect r = mLineBounds;
        Paint paint = mLinePaint;

        int baseline = 0;
        for (int i = 0; i < count; i++) {
            baseline = getLineBounds(i, r);
            // getLineBounds returns the line's baseline and fills r with its bounds; the rule sits
            // one pixel below the baseline.
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        }

        // Continues below the last text line, reusing its left and right edges. The check comes
        // before each step, so one line is drawn at or past the bottom: height 400, last baseline
        // 100, line height 50 gives rules at 151, 201, … 401.
        while (baseline < getHeight()) {
            baseline = baseline + getLineHeight();
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        }

        // Drawn after the rules so the text appears over them; if text drawing throws, the rules
        // stay but that frame's text is skipped.
        try {
            super.onDraw(canvas);
        } catch (ArrayIndexOutOfBoundsException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("SONY 5.1.1 ONDRAW ERROR");
            report.setThrowable(e);
            report.send();
        } catch (Resources.NotFoundException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("RESOURCE NOTFOUND WHEN DRAW ERROR");
            report.setThrowable(e);
            report.send();
        }
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        if (vert > 0) {
            // Re-runs layout on every scroll that leaves the view below the top.
            requestLayout();
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        OnSelectionChangedListener l = selectionListener;
        if (l != null) {
            // The selection listener sees every change, including ranges; word tracking below runs
            // only for a collapsed cursor.
            l.onSelectionChanged2(selStart, selEnd);
        }

        // A range selection leaves the tracked word as it was.
        if (selStart != selEnd) {
            return;
        }

        CharSequence text = getText();

        updateCurrentWord(text, selStart, false);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The start of the changed region is used as the cursor, and fromInput is true so the
        // listener can tell typing from cursor moves.
        updateCurrentWord(text, start, true);
    }

    /**
     * Finds the word around the cursor and, if it changed, notifies the word
     * listener after a 100 ms delay.
     */
    private String updateCurrentWord(CharSequence text, int cursor, boolean fromInput) {

        int start = 0;
        int end = 0;
        final String newWord;

        int size = text.length();

        String word = "";

        OnWordChangedListener listener = wordListener;

        // With no listener nothing is tracked and the stored word is not updated.
        if (listener == null) {
            return "";
        }
        if (cursor < 0) {
            return "";
        }

        int i = cursor;

        // A word is found only if the character at the cursor is a letter or digit. In "hello
        // world", cursor 2 gives "hello" (0–5) and cursor 8 gives "world" (6–11). Cursor 5 (the
        // space) or 11 (end of text) gives an empty word at the cursor, so a cursor just after a
        // word yields "".
        if (text.length() != 0 && cursor < size && Character.isLetterOrDigit(text.charAt(cursor))) {
            for (; i >= 0; i--) {
                char ch = text.charAt(i);
                if (!Character.isLetterOrDigit(ch)) {
                    start = i + 1;
                    break;
                }
            }

            // The backward scan ended without meeting a separator, so the word starts at the
            // beginning of the text.
            if (i < 0) {
                start = 0;
            }

            for (i = cursor; i < size; i++) {
                char ch = text.charAt(i);
                if (!Character.isLetterOrDigit(ch)) {
                    break;
                }
            }

            if (i < size) {
                end = i;
            } else {
                end = size;
            }

            newWord = text.subSequence(start, end).toString();

            if (newWord != null) {
                word = newWord;
            } else {
                word = "";
            }
        } else {
            start = cursor;
            end = cursor;
        }

        if (start > end) {
            start = cursor;
            end = cursor;
            word = "";
        }

        // The same text at a different start still counts as a change, so moving between two
        // occurrences of "the" notifies again.
        if (!this.currentWord.equals(word) || this.wordStart != start) {
            this.currentWord = word;
            this.wordStart = start;
            this.wordEnd = end;
            this.fromTyping = fromInput;
            // Removing before posting collapses bursts: only the last change in any 100 ms window
            // runs the notifier. When the view has no handler, the fields are still updated but no
            // notification is posted.
            if (getHandler() != null) {
                getHandler().removeCallbacks(wordNotifier);
                getHandler().postDelayed(wordNotifier, 100);
            }
        }

        return this.currentWord;

    }

    Runnable wordNotifier = new Runnable() {
        @Override
        public void run() {
            // The listener is checked again because it may have been cleared during the delay.
            if (wordListener != null) {
                wordListener.onWordChanged(LinedEditText.this.currentWord, wordStart, wordEnd,
                        fromTyping);
            }
        }
    };

    @Override
    public boolean onTextContextMenuItem(int menuId) {

        // Cut, copy and paste failures return false (not handled). IllegalStateException is only
        // reported, while SecurityException and other runtime exceptions also show an error toast.
        // The specific catches must precede RuntimeException.
        try {
            return super.onTextContextMenuItem(menuId);

        } catch (SecurityException e) {
            ReportBuilder report = Reporter.newReport();
            report.error("LinedEditText onTextContextMenu");
            report.setParam("EditText.onTextContextMenuItem:" + menuId + " SecurityException ");
            report.send();
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();

        } catch (IllegalStateException e) {
            ReportBuilder report = Reporter.newReport();
            report.error("!!lined clipboard!!");
            report.setParam("EditText.onTextContextMenuItem:" + menuId + ",e:" + e.getMessage());
            report.send();
            return false;

        } catch (RuntimeException e) {
            ReportBuilder report = Reporter.newReport();
            report.error("LinedEditText onTextContextMenu");
            report.setParam("EditText.onTextContextMenuItem:" + menuId + ":" + e.getMessage());
            report.send();
            Toaster.createToastFromResource(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event consumed by the double-tap detector never reaches the superclass, so the editor
        // does not also move the cursor or select on it.
        if (mDoubleTapDetector != null && mDoubleTapDetector.onTouchEvent(event)) {
            return false;
        }
        // NullPointerException is swallowed without a report and falls through to return false.
        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException e) {
            /* Ignore */
        } catch (IndexOutOfBoundsException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedEditText onTouch");
            report.setThrowable(e);
            report.send();
        } catch (IllegalArgumentException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedEditText onTouch 2");
            report.setThrowable(e);
            report.send();
            return false;
        } catch (SecurityException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedEditText onTouch 3");
            report.setThrowable(e);
            report.send();
            return false;
        } catch (IllegalStateException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedEditText onTouch 3 : StartDragAndDrop");
            report.setThrowable(e);
            report.send();
            return false;
        }
        return false;
    }

    @Override
    public boolean performLongClick() {
        try {
            return super.performLongClick();
        } catch (IllegalStateException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("LinedEditText performLongClick: StartDragAndDrop");
            report.setThrowable(e);
            report.send();
            return false;
        }
    }

    /**
     * The line color and the background color are both derived from the same value by
     * ThemeManager.
     */
    public void setColor(int color) {

        ThemeManager theme = ThemeManager.getInstance(getContext());

        mLinePaint.setColor(theme.getLineColor(color));
        setBackgroundColor(theme.getBackgroundColor(color));
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        // Each call builds a new detector, replacing any earlier one and its listener.
        mDoubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
        mDoubleTapDetector.setOnDoubleTapListener(listener);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    public void setOnWordChangedListener(OnWordChangedListener listener) {
        wordListener = listener;
    }

    public interface OnWordChangedListener {
        public void onWordChanged(String word, int start, int end, boolean fromTyping);
    }

    public interface OnSelectionChangedListener {
        public void onSelectionChanged2(int selStart, int selEnd);
    }

    /*** Disables autofill for this view. */
    @Override
    public int getAutofillType() {
        return AUTOFILL_TYPE_NONE;
    }

    /**
     * Returning false means the view does not save its text in instance state, so the content must
     * be restored elsewhere.
     */
    @Override
    public boolean getFreezesText() {
        return false;
    }
}
