/*
 * Draws a 6 by 7 calendar grid and turns touches and keys into day selections. A CalendarCursor
 * holds the shown month and the chosen cell, and it maps each cell to a day number; time holds the
 * shown month. Colours are loaded from the ThemePalette on the first draw after clearCache, and
 * note lists are copied into cellNotes on the first draw after clearNotes. So setTime,
 * setMonthNotes and applyTheme only reset these caches and ask for a redraw. Touches go through a
 * GestureDetector to onCellTapped, and keys move the cursor in onKeyDown.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A month as a grid of six weeks. Each day of the month shows its number and, below it, the
 * titles of its notes on their note colour, taken from the lists of the owning ScreenCalendar.
 * A tap on a day of the month selects it through the ScreenCalendar; a tap on a day of the
 * month before or after, a long press, and the cursor keys go to the DayClickListener.
 */
public class MonthView extends View {

    public interface DayClickListener {
        void onDayClick(Calendar day);

        void onDaySelectionChanged(Calendar day);

        void onDayLongClick(Calendar day);
    }

    /**
     * Six rows fit any month. For example, a 31-day month whose first day falls in the last column
     * fills that row, four full rows and two days of a sixth row.
     */
    private static final int ROWS = 6;
    private static final int COLUMNS = 7;

    private Calendar time;
    private CalendarCursor cursor;
    private ScreenCalendar parent;
    private DayClickListener listener;
    /**
     * Indexed by day of month, since onDraw reads cellNotes[day]; the array must therefore reach
     * the month's last day.
     */
    private ArrayList<NoteItem>[] monthNotes;
    /** The notes drawn in each day cell, filled from monthNotes at the next draw. */
    private ArrayList<NoteItem>[] cellNotes;

    private final Paint linePaint = new Paint();
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private int backgroundColor;
    private int textColor;
    private int otherMonthColor;
    private int selectedColor;
    /**
     * A non-null palette marks the colour fields below as loaded; clearCache sets it back to null.
     */
    private ThemePalette palette;

    private final GestureDetector gestures;

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view starts on the current day with its time cleared, and the cursor is set on that
        // day.
        time = CalendarUtils.now();
        CalendarUtils.clearTime(time);
        resetCursor(CalendarUtils.getDayOfMonth(time));
        setFocusable(true);
        // Text sizes are given in dp and turned into pixels, so they scale with screen density.
        dayPaint.setTextSize(ViewUtils.dpToPx(context, 13));
        notePaint.setTextSize(ViewUtils.dpToPx(context, 10));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes the detector claim the gesture, so the
                // view keeps receiving the events that lead to a tap or a long press.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onCellTapped(e.getX(), e.getY(), false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onCellTapped(e.getX(), e.getY(), true);
            }
        });
    }

    public void setOnDayClickListener(DayClickListener listener) {
        this.listener = listener;
    }

    public void setParent(ScreenCalendar parent) {
        this.parent = parent;
    }

    /**
     * The array is kept by reference and only the drawn copy is dropped. There is no invalidate
     * here, so the new notes appear at the next redraw, for example after refreshCells.
     */
    public void setMonthNotes(ArrayList<NoteItem>[] monthNotes) {
        this.monthNotes = monthNotes;
        clearNotes();
    }

    public Calendar getTime() {
        return time;
    }

    /** Shows the month of the given day; the cursor goes to that day. */
    public void setTime(Calendar day) {
        // The day is cloned so that later changes to the caller's Calendar do not move the view.
        time = (Calendar) day.clone();
        resetCursor(CalendarUtils.getDayOfMonth(time));
        clearNotes();
        invalidate();
    }

    public void setCursorMonthDay(int day) {
        // Only the highlighted day changes; time and the shown month stay as they are.
        cursor.setDayOfMonth(day);
        invalidate();
    }

    /** Forgets the notes drawn; the next draw reads the day lists again. */
    public void clearNotes() {
        cellNotes = null;
    }

    public void refreshCells() {
        invalidate();
    }

    /** Drops the colours taken from the theme; the next draw takes them again. */
    public void clearCache() {
        palette = null;
    }

    public void applyTheme() {
        clearCache();
        loadColors();
        invalidate();
    }

    private void loadColors() {
        if (palette != null) {
            return;
        }
        palette = ThemeManager.getPalette(getContext());
        backgroundColor = palette.getTextPrimaryColor(5);
        textColor = palette.getTitleColor();
        otherMonthColor = palette.getDisabledColor();
        selectedColor = palette.getSelectedColor();
        linePaint.setColor(palette.getBorderColor());
    }

    private void resetCursor(int dayOfMonth) {
        // The first day of the week comes from the default locale, and column 0 holds that
        // weekday.
        cursor = new CalendarCursor(CalendarUtils.getYear(time), CalendarUtils.getMonth(time),
                dayOfMonth, Calendar.getInstance().getFirstDayOfWeek());
    }

    private void loadCellNotes() {
        // Nothing is rebuilt while a copy is cached. With no monthNotes, cellNotes stays null and
        // onDraw draws day numbers only.
        if (cellNotes != null || monthNotes == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<NoteItem>[] notes = new ArrayList[monthNotes.length];
        for (int i = 0; i < notes.length; i++) {
            // Each day's list is copied, from the parent's getNotesForDay when a parent is set and
            // from monthNotes otherwise. Later changes to those lists therefore do not show until
            // clearNotes; the count always comes from monthNotes.
            notes[i] = new ArrayList<NoteItem>(parent != null ? parent.getNotesForDay(i)
                    : monthNotes[i]);
        }
        cellNotes = notes;
    }

    /** The day of a cell; cells outside the month hold days of the month before or after. */
    private Calendar dayAt(int row, int column) {
        Calendar day = (Calendar) time.clone();
        // Moving to the first keeps the month step below on a day that every month has.
        day.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfMonth = cursor.getDayAt(row, column);
        // Outside cells in row 0 belong to the month before, and those in later rows to the month
        // after. If a month starts in the third column, cells 0 and 1 of row 0 hold the last two
        // days of the previous month.
        if (!cursor.isWithinCurrentMonth(row, column)) {
            day.add(Calendar.MONTH, row == 0 ? -1 : 1);
        }
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return day;
    }

    void onCellTapped(float x, float y, boolean longPress) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The touch point scales to a cell: width 700 and x 350 give column 3. The min keeps a
        // touch at the very right or bottom edge, which would give 7 or 6, inside the grid.
        int column = Math.min(COLUMNS - 1, (int) (x * COLUMNS / getWidth()));
        int row = Math.min(ROWS - 1, (int) (y * ROWS / getHeight()));
        Calendar day = dayAt(row, column);
        boolean inMonth = cursor.isWithinCurrentMonth(row, column);
        // Only taps inside the month move the cursor. A tap on a neighbouring month's cell leaves
        // the cursor where it is.
        if (inMonth) {
            cursor.setPosition(row, column);
            invalidate();
        }
        // With no listener nothing is reported, and parent.selectDay is skipped too.
        if (listener == null) {
            return;
        }
        // A long press always goes to the listener, even inside the month. An ordinary tap inside
        // the month goes to the parent when one is set, and any other tap goes to onDayClick.
        if (longPress) {
            listener.onDayLongClick(day);
        } else if (inMonth && parent != null) {
            parent.selectDay(day, CalendarUtils.getDayOfMonth(day));
        } else {
            listener.onDayClick(day);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event first; only an event it does not consume falls to View's
        // default handling.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean moved = true;
        boolean monthChanged = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The cursor's step methods return true when the step leaves the shown month.
                monthChanged = cursor.previousDay();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                monthChanged = cursor.nextDay();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                monthChanged = cursor.previousWeek();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                monthChanged = cursor.nextWeek();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter selects the cursor's day in the shown month through the parent, and the
                // key counts as handled even with no parent.
                moved = false;
                if (parent != null) {
                    Calendar day = (Calendar) time.clone();
                    day.set(Calendar.DAY_OF_MONTH, cursor.getDay());
                    parent.selectDay(day, cursor.getDay());
                }
                return true;
            default:
                moved = false;
        }
        if (!moved) {
            return super.onKeyDown(keyCode, event);
        }
        // The day is built from the cursor, not from time: when the cursor crosses into another
        // month, time still holds the old one.
        Calendar day = CalendarUtils.now();
        day.set(cursor.getYear(), cursor.getMonth(), cursor.getDay());
        CalendarUtils.clearTime(day);
        if (monthChanged) {
            // The cursor has moved into another month: the listener loads it.
            if (listener != null) {
                listener.onDayClick(day);
            }
        } else {
            // Within the same month only a redraw and a selection report are needed.
            invalidate();
            if (listener != null) {
                listener.onDaySelectionChanged(day);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both loaders do nothing while their caches are filled, so only the first draw after
        // clearCache or clearNotes rebuilds them.
        loadColors();
        loadCellNotes();
        canvas.drawColor(backgroundColor);
        // Float division shares the width evenly, so the cells do not lose the remainder of an
        // integer division.
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        float pad = ViewUtils.dpToPx(getContext(), 2);
        Paint.FontMetrics dayMetrics = dayPaint.getFontMetrics();
        Paint.FontMetrics noteMetrics = notePaint.getFontMetrics();
        // Ascent is negative, so this gives the positive height of one note line.
        float noteLine = noteMetrics.descent - noteMetrics.ascent;

        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                float left = column * cellWidth;
                float top = row * cellHeight;
                boolean inMonth = cursor.isWithinCurrentMonth(row, column);
                int day = cursor.getDayAt(row, column);
                // The selected cell is filled only while the view has focus; cursor moves with no
                // focus show no highlight.
                if (inMonth && cursor.isAt(row, column) && isFocused()) {
                    fillPaint.setColor(selectedColor);
                    canvas.drawRect(left, top, left + cellWidth, top + cellHeight, fillPaint);
                }
                dayPaint.setColor(inMonth ? textColor : otherMonthColor);
                // y is a text baseline. Subtracting the negative ascent puts the top of the digits
                // pad pixels below the cell's top.
                float y = top + pad - dayMetrics.ascent;
                canvas.drawText(String.valueOf(day), left + pad, y, dayPaint);
                // Cells of a neighbouring month get their number only, never notes.
                if (!inMonth || cellNotes == null) {
                    continue;
                }
                y += dayMetrics.descent + pad;
                for (NoteItem note : cellNotes[day]) {
                    // Notes stop before the first one that would overflow the cell, and no mark
                    // shows that notes were left out.
                    if (y + noteLine > top + cellHeight) {
                        break;
                    }
                    fillPaint.setColor(palette.getNoteBackgroundColor(note.getColor()));
                    canvas.drawRect(left + 1, y, left + cellWidth - 1, y + noteLine, fillPaint);
                    notePaint.setColor(textColor);
                    // The title is cut to the cell's inner width, with an ellipsis at the end.
                    CharSequence title = TextUtils.ellipsize(note.getTitle(),
                            new android.text.TextPaint(notePaint), cellWidth - 2 * pad,
                            TextUtils.TruncateAt.END);
                    canvas.drawText(title, 0, title.length(), left + pad, y - noteMetrics.ascent,
                            notePaint);
                    // The extra pixel leaves a gap between stacked note bars.
                    y += noteLine + 1;
                }
            }
        }
        // Grid lines are drawn last, over the cell fills, and start at index 1, so the outer edges
        // get no border.
        for (int row = 1; row < ROWS; row++) {
            canvas.drawLine(0, row * cellHeight, getWidth(), row * cellHeight, linePaint);
        }
        for (int column = 1; column < COLUMNS; column++) {
            canvas.drawLine(column * cellWidth, 0, column * cellWidth, getHeight(), linePaint);
        }
    }
}
