/*
 * Tests the calendar tab of Main and the Today screen. Time reminders are inserted straight
 * through the content provider before the activity starts. day() builds dates relative to the
 * current month, so the tests hold whatever today is. ScreenCalendar lists a day's notes for the
 * month it shows, selectDay opens the day dialog, and nextMonth followed by reload moves to the
 * next month and fetches its notes.
 */
package com.sylalor.colornote.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.MainTest;
import com.sylalor.colornote.activity.Today;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import com.sylalor.colornote.data.TestNotes;

/** The calendar tab of Main: reminders on their days, repeating ones on each repeat. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCalendarTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Drops any database kept from an earlier test, so each test starts with only its own
        // inserts.
        NoteProvider.closeDatabase();
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private static long day(int monthOffset, int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        // Moving to the 1st before adding months keeps the month step independent of today, since
        // add clamps the day (31 January plus one month is 28 or 29 February).
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthOffset);
        // For example day(1, 12, 9) is the 12th of next month at 09:00:00.000 local time.
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A time reminder (type 32); repeat 32 is weekly. */
    private void insert(String title, long date, int repeat) {
        ContentValues v = TestNotes.values(0, 1, title, "");
        v.put("reminder_type", 32);
        v.put("reminder_repeat", repeat);
        v.put("reminder_base", date);
        // Base and date both hold the first occurrence.
        v.put("reminder_date", date);
        context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, v);
    }

    private static List<String> titles(ScreenCalendar calendar, int dayOfMonth) {
        List<String> titles = new ArrayList<String>();
        for (NoteItem note : calendar.getNotesForDay(dayOfMonth)) {
            titles.add(note.getTitle());
        }
        return titles;
    }

    @Test
    public void showsRemindersOnTheirDaysAndRepeatsWeekly() {
        insert("Dentist", day(0, 10, 9), 0);
        // Weekly from the 3rd, so Gym falls on the 3rd, 10th, 17th and 24th, and the 31st where
        // the month has one.
        insert("Gym", day(0, 3, 8), 32);
        insert("Next month", day(1, 12, 9), 0);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Index 2 selects the calendar tab; settle then lets it load its notes.
        main.onMenuSelected(2);
        MainTest.settle();
        ScreenCalendar calendar = main.findViewById(R.id.calendar);
        assertEquals(List.of("Gym"), titles(calendar, 3));
        // Gym at 08:00 comes before Dentist at 09:00.
        assertEquals(List.of("Gym", "Dentist"), titles(calendar, 10));
        assertEquals(List.of("Gym"), titles(calendar, 17));
        assertEquals(List.of("Gym"), titles(calendar, 24));
        // Next month's reminder on the 12th is not shown on this month's 12th.
        assertEquals(List.of(), titles(calendar, 12));

        // A day opens its notes in the day dialog.
        Calendar tenth = Calendar.getInstance();
        tenth.setTimeInMillis(day(0, 10, 0));
        calendar.selectDay(tenth, 10);
        ListView dayList = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, dayList.getAdapter().getCount());

        calendar.nextMonth();
        // After nextMonth, reload and settle are needed before the new month's notes are listed.
        calendar.reload();
        MainTest.settle();
        assertEquals(List.of("Next month"), titles(calendar, 12));
    }

    @Test
    public void todayWidgetOpensTodaysNotes() {
        insert("Today's", System.currentTimeMillis(), 0);
        // Exactly 24 hours later is another day, so Today lists only one note.
        insert("Tomorrow's", System.currentTimeMillis() + 24L * 3600 * 1000, 0);
        Intent widget = new Intent(Main.ACTION_VIEW_TODAY_CALENDAR).setClass(context, Main.class);
        Main main = Robolectric.buildActivity(Main.class, widget).setup().get();
        // Main hands the widget action on to Today instead of showing its own list.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Today.class.getName(), started.getComponent().getClassName());

        Today today = Robolectric.buildActivity(Today.class, started).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 opens that note by its id with ACTION_VIEW.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(today).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                list.getAdapter().getItemId(0)), open.getData());
        // Today's finish runs on the looper, so it is idled before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(today.isFinishing());
    }

    /** The title of the first note of the day dialog on screen. */
    private static String firstOfDay() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        return ((NoteItem) list.getAdapter().getItem(0)).getTitle();
    }

    @Test
    public void dayDialogArrowsShowThePreviousAndNextDay() {
        insert("Dentist", day(0, 10, 9), 0);
        // Gym does not repeat here, so it is the only note of the 11th.
        insert("Gym", day(0, 11, 8), 0);
        insert("Next month", day(1, 1, 9), 0);
        Main main = MainTest.launch(context);
        main.onMenuSelected(2);
        MainTest.settle();
        ScreenCalendar calendar = main.findViewById(R.id.calendar);

        Calendar tenth = Calendar.getInstance();
        tenth.setTimeInMillis(day(0, 10, 0));
        calendar.selectDay(tenth, 10);
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        assertEquals("Gym", firstOfDay());
        ShadowDialog.getLatestDialog().findViewById(R.id.prev).performClick();
        assertEquals("Dentist", firstOfDay());

        // The last day's next is the first of the next month, once that month has loaded.
        Calendar last = Calendar.getInstance();
        // Starting from the 1st, the actual maximum gives the month's last day, for example 30 in
        // April.
        last.setTimeInMillis(day(0, 1, 0));
        int lastDay = last.getActualMaximum(Calendar.DAY_OF_MONTH);
        last.set(Calendar.DAY_OF_MONTH, lastDay);
        calendar.selectDay(last, lastDay);
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        // The next month is loaded first, and only then can its first day's notes be listed.
        MainTest.settle();
        assertEquals("Next month", firstOfDay());
    }
}
