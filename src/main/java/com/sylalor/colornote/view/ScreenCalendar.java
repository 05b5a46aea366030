/*
 * A FrameLayout calendar screen that loads the notes for the month on show and sorts them into
 * per-day lists that a MonthView draws. attach must run first: it binds the title bar, the
 * MonthView and the shared CalendarState, and it creates the day lists. reload restarts a loader
 * whose CalendarCursorLoader runs NoteQuery for the month and view mode. onLoadFinished keeps the
 * cursor in CalendarState, watches it for changes and calls loadNotes, which places plain and
 * repeating reminders on their days, sorts each day and refreshes the MonthView and the listener.
 * A failed load is retried after a short delay, and the month navigation methods move the
 * MonthView's time and redraw the header.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.util.CalendarUtils;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.commons.reporter.Reporter;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.colornote.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;

public class ScreenCalendar extends FrameLayout implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * attach doubles this into calendarState.pageSize, giving 16.
     */
    static final int EARLY_PAGE_COUNTS = 8;
    /**
     * The loader id that reload and the cursor's content observer restart.
     */
    private static final int CALENDAR_LOADER = 2;
    /**
     * Static, so it is loaded once, by the first instance constructed, and shared by later ones.
     */
    private static LayoutAnimationController layoutAnimation;

    /**
     * Indexed by the day-of-month value, hence 32 slots. MonthView holds this same array, so the
     * lists are cleared and refilled in place, never replaced.
     */
    ArrayList<NoteItem>[] monthNotes;
    MonthView monthView;
    CalendarListener listener;
    NoteActivity activity;
    TitleBarViews titleBar;

    NoteActivity.CalendarState calendarState;
    private int retryCount = 0;
    Handler handler = new Handler();

    private void clearMonthNotes() {
        for(ArrayList<NoteItem> dailyNotes: monthNotes) {
            dailyNotes.clear();
        }
    }

    /**
     * The test passes while retryCount is 0 to 10, so a run of failures gets at most 11 reloads,
     * 150 ms apart. After that only a successful load, which resets the count, brings retries
     * back.
     */
    private void scheduleRetry() {
        if (retryCount <= 10) {
            retryCount += 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            }, 150);
        }
    }

    public ScreenCalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void sortMonthNotes() {
        for(ArrayList<NoteItem> dailyNotes: monthNotes) {
            ViewUtils.sortNotes(dailyNotes);
        }
    }

    /**
     * The loader reads viewMode when it is created, so the new mode takes effect only through the
     * reload that follows.
     */
    public void setViewMode(int viewMode, boolean updateHeader) {
        calendarState.viewMode = viewMode;
        reload();
        if (updateHeader) {
            updateHeader();
        }

    }

    public void loadNotes(Cursor cursor) {
        clearMonthNotes();
        // The month to fill is the MonthView's current time. Occurrences in any other month are
        // stepped through but not placed.
        Calendar month = getTime();

        while (cursor.moveToNext()) {
            NoteItem note = new NoteItem(cursor);
            // The repeat code: a note without one (0) is placed once, on its reminder day; any
            // other is expanded through AlarmScheduler.nextOccurrence.
            int repeat = note.getReminderRepeat();
            if (repeat != AlarmScheduler.REPEAT_NONE) {
                long noteId = note.getId();
                long alarmTime = note.getReminderDate();
                long startTime = note.getReminderBase();
                long endTime = note.getReminderRepeatEnds();

                // targetTime is the reminder date, or 0 when the range start takes that role.
                // rangeStartTime is where the walk may begin and, when targetTime is 0, the last
                // day it may reach.
                long targetTime;
                long rangeStartTime;
                // For repeat 144 with an alarm, the alarm time becomes the range start and there is
                // no target time, so the stop rule below ends stepping after the alarm day.
                if (repeat == AlarmScheduler.REPEAT_NO_DATE && alarmTime != 0) {
                    targetTime = 0;
                    rangeStartTime = alarmTime;
                } else {
                    targetTime = alarmTime;
                    rangeStartTime = startTime;
                }


                Calendar rangeStartCal = CalendarUtils.getCalendar(rangeStartTime);
                long time;
                // A range that began before this month is stepped from its start so that earlier
                // occurrences carry forward into the month; otherwise the walk begins from the
                // reminder date.
                if (rangeStartTime !=0 && (CalendarUtils.getYear(rangeStartCal) < CalendarUtils.getYear(month)
                        || (CalendarUtils.getYear(rangeStartCal) == CalendarUtils.getYear(month)
                        && CalendarUtils.getMonth(rangeStartCal) < CalendarUtils.getMonth(month)))) {
                    time = rangeStartTime;
                } else {
                    time = alarmTime;
                }

                // cal and time together hold the occurrence under test, and each pass steps both
                // to the next occurrence.
                Calendar cal = CalendarUtils.getCalendar(time);
                do {
                    // Example for a daily reminder whose range starts in January while March is
                    // shown: the walk goes through January and February without placing anything.
                    // It adds each March day, and the first April occurrence reaches the break.
                    if (CalendarUtils.getYear(cal) < CalendarUtils.getYear(month)
                            || (CalendarUtils.getYear(cal) == CalendarUtils.getYear(month)
                            && CalendarUtils.getMonth(cal) <= CalendarUtils.getMonth(month))) {
                        if (CalendarUtils.getMonth(cal) == CalendarUtils.getMonth(month) && CalendarUtils.getYear(cal) == CalendarUtils.getYear(month)) {
                            monthNotes[CalendarUtils.getDayOfMonth(cal)].add(note);
                        }
                        // The value that AlarmScheduler returns becomes the new time. The loop
                        // test then ends the walk once that time is past a nonzero endTime, once
                        // both targetTime and rangeStartTime are 0 (so a single pass is made), or,
                        // when targetTime is 0, once cal moves past the range start day.
                        time = AlarmScheduler.nextOccurrence(getContext(),
                                repeat,
                                noteId,
                                time,
                                time + 1,
                                2);
                        cal.setTimeInMillis(time);
                    } else { // over the month
                        break;
                    }
                    // without a target time, stop after the range start day; always stop after the end time
                } while ((targetTime != 0 || rangeStartTime == 0
                            || (CalendarUtils.getYear(cal) <= CalendarUtils.getYear(rangeStartCal)
                            && (CalendarUtils.getYear(cal) != CalendarUtils.getYear(rangeStartCal)
                            || CalendarUtils.getMonth(cal) <= CalendarUtils.getMonth(rangeStartCal))
                            && (CalendarUtils.getYear(cal) != CalendarUtils.getYear(rangeStartCal)
                            || CalendarUtils.getMonth(cal) != CalendarUtils.getMonth(rangeStartCal)
                            || CalendarUtils.getDayOfMonth(cal) <= CalendarUtils.getDayOfMonth(rangeStartCal))))
                        && (targetTime != 0 || rangeStartTime != 0)
                        && (endTime == 0 || endTime >= time)
                );
            } else {
                // Both the month and the year are compared, so only a note from the shown month
                // lands here.
                Calendar cal = CalendarUtils.getCalendar(note.getReminderDate());
                if (CalendarUtils.getMonth(cal) == CalendarUtils.getMonth(month)
                        && CalendarUtils.getYear(cal) == CalendarUtils.getYear(month)) {
                    monthNotes[CalendarUtils.getDayOfMonth(cal)].add(note);
                }
            }

        }
        // Days are sorted before MonthView drops its old notes and redraws, and the listener is
        // told only after the cells show the new data.
        sortMonthNotes();
        monthView.clearNotes();
        monthView.refreshCells();
        listener.onNotesChanged();
    }

    public interface CalendarListener {

        void onMonthChanged(Calendar newMonth);

        void onNotesChanged();

        void onDaySelected(Calendar newMonth, Integer dayOfMonth);
    }

    /**
     * The month and the state are captured when the loader is built, so showing a different month
     * needs a restarted loader, which reload provides.
     */
    static class CalendarCursorLoader extends CursorLoader {

        NoteActivity.CalendarState state;
        Calendar month;
        public CalendarCursorLoader(Context ctx, ScreenCalendar calendar) {
            super(ctx);
            this.state = calendar.calendarState;
            this.month = calendar.getTime();
        }

        @Override
        public Cursor loadInBackground() {

            try {
                return NoteQuery.query(getContext(),
                        this.month, state.viewMode);
            } catch (SQLiteException e) {
                // A query failure comes back as a null cursor, which onLoadFinished logs and
                // retries.
                return null;
            }
        }
    }

    /**
     * Returns the live list, which the next reload or load empties.
     */
    public ArrayList<NoteItem> getNotesForDay(int day) {
        return monthNotes[day];
    }

    public void selectDay(Calendar day, Integer dayOfMonth) {
        listener.onDaySelected(day, dayOfMonth);
    }

    // months and notes callback
    MonthView.DayClickListener dayClickListener = new MonthView.DayClickListener() {
        @Override
        public void onDayClick(Calendar newDate) {
            // A click and a long click both report their date as a month change; a change of
            // selection is ignored.
            listener.onMonthChanged(newDate);
        }

        @Override
        public void onDaySelectionChanged(Calendar day) {

        }
        @Override
        public void onDayLongClick(Calendar day) {
            listener.onMonthChanged(day);
        }

    };

    public ScreenCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (layoutAnimation == null) {
            layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_row_left_slide);
        }
        setAlwaysDrawnWithCacheEnabled(false);
    }

    /**
     * Must run before reload, loadNotes or any navigation, since those use activity, monthView,
     * calendarState and monthNotes, which are set only here.
     */
    public void attach(NoteActivity activity, CalendarListener listener, NoteActivity.CalendarState calendarState) {
        this.activity = activity;
        this.titleBar = activity.getTitleBar();
        this.titleBar.setMode(3);
        this.listener = listener;
        this.monthView = (MonthView)findViewById(R.id.month_view);
        this.monthView.setOnDayClickListener(dayClickListener);
        this.monthView.setParent(this);
        this.calendarState = calendarState;
        this.calendarState.pageSize = EARLY_PAGE_COUNTS * 2;

        // A raw array is created because Java cannot create an array of a generic type.
        monthNotes = new ArrayList[32];
        for (int i = 0; i < monthNotes.length; ++i) {
            monthNotes[i] = new ArrayList<NoteItem>();
        }

        // MonthView gets the same array, so it sees every later in-place update without being
        // handed it again.
        monthView.setMonthNotes(monthNotes);

    }

    public boolean hasCursor() {
        return this.calendarState.cursor != null;
    }

    public Calendar getTime() {
        return this.monthView.getTime();
    }

    /**
     * Only the year and month are compared, so this is true for any day of the current month.
     */
    public boolean isToday() {
        Calendar today = CalendarUtils.now();
        CalendarUtils.clearTime(today);
        Calendar time = this.monthView.getTime();
        return (CalendarUtils.getYear(time) == CalendarUtils.getYear(today)
                && CalendarUtils.getMonth(time) == CalendarUtils.getMonth(today));
    }

    public Calendar nextMonth() {
        // The clone keeps MonthView's own Calendar unchanged until setTime. Adding one month to
        // January 31 gives the last day of February, since Calendar clamps the day.
        Calendar time = (Calendar)this.monthView.getTime().clone();
        time.add(Calendar.MONTH, 1);
        CalendarUtils.clearTime(time);
        this.monthView.setTime(time);
        updateHeader();
        return time;
    }

    public Calendar previousMonth() {
        Calendar time = (Calendar)this.monthView.getTime().clone();
        time.add(Calendar.MONTH, -1);
        CalendarUtils.clearTime(time);
        this.monthView.setTime(time);
        updateHeader();
        return time;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context ctx = this.getContext();
        return new CalendarCursorLoader(ctx,
                this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor that is already stored is ignored, so a repeat delivery does not register a
        // second observer or reload the notes again.
        if (cursor == null || calendarState.cursor != cursor) {
            calendarState.cursor = cursor;
            if (cursor != null) {
                retryCount = 0;
                // The observer runs on this view's handler and restarts the loader only while the
                // activity is alive.
                calendarState.cursor.registerContentObserver(new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (activity.isAlive()) {
                            activity.getLoaderManager().restartLoader(CALENDAR_LOADER, null, ScreenCalendar.this);
                        }
                    }
                });

                try {
                    loadNotes(calendarState.cursor);
                } catch (IllegalStateException e) {
                    ReportBuilder report = Reporter.create();
                    report.once();
                    report.critical("CURSOR ILLEGAL STATE EXCEPTION");
                    report.setThrowable(e);
                    report.send();
                    scheduleRetry();
                }

            } else {
                ColorNote.log("Couldn't load cursor in Calendar");
                scheduleRetry();
            }

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped when the loader resets its cursor, so hasCursor then returns
        // false.
        calendarState.cursor = null;
    }

    public void reload() {
        // The day lists are emptied at once, but they are refilled and the MonthView redrawn only
        // when loadNotes runs on the new cursor.
        clearMonthNotes();
        if (activity.isAlive()) {
            activity.getLoaderManager().restartLoader(CALENDAR_LOADER, null, this);
        }
    }

    /**
     * Redraws the month from the current day lists without querying again.
     */
    public void refresh() {
        monthView.clearNotes();
        monthView.clearCache();
        monthView.refreshCells();
    }

    public void applyTheme() {
        setBackgroundColor(ThemeManager.getInstance(
                getContext()).getColor(5)
        );

        monthView.applyTheme();
    }

    /**
     * The header shows the MonthView's month name, colored by the view mode, with up and down
     * arrows on either side.
     */
    public void updateHeader() {

        titleBar.hideNoti();
        titleBar.applyColorIndex(calendarState.viewMode);
        String monthName = DateFormatHelper.getInstance(getContext()).formatMonth(
                monthView.getTime().getTimeInMillis());
        titleBar.setCenterText(monthName);
        titleBar.setLeftIcon(R.raw.ic_arrow_up);
        titleBar.setRightIcon(R.raw.ic_arrow_down);

    }

    public void setCursorMonthDay(int day) {
        monthView.setCursorMonthDay(day);
    }

    public void setMonth(Calendar date) {
        monthView.setTime(date);
        updateHeader();
    }

    public void setTime(Calendar selectedDate) {
        // Unlike setMonth, this leaves the header unchanged.
        this.monthView.setTime(selectedDate);
    }

    public Calendar resetToToday() {
        // The returned Calendar is today with the time of day cleared.
        Calendar today = CalendarUtils.now();
        CalendarUtils.clearTime(today);
        this.monthView.setTime(today);
        updateHeader();
        return today;
    }

}
