/*
 * Shows the notes due today in a MonthDayDialog over a transparent window and ends the activity
 * when that dialog is dismissed. The midnight Calendar and the notes cursor are made once in
 * onCreate; the dialog reads the cursor, and the add action uses the same day.
 */
package com.sylalor.colornote.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.dialog.MonthDayDialog;
import com.sylalor.colornote.util.CalendarUtils;

import java.util.Calendar;

/**
 * Today's notes, opened from the Today widget: the day dialog over a transparent window, which
 * closes with the dialog. A note opens in the editor; add starts a note with a reminder today.
 */
public class Today extends ThemeTransparentActivity implements MonthDayDialog.DayActionListener {

    private MonthDayDialog dialog;
    private Cursor cursor;
    private Calendar today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        today = CalendarUtils.now();
        // Today's midnight is the key both for the query and for the reminder of a new note.
        CalendarUtils.clearTime(today);
        cursor = NoteQuery.queryNotesForDay(this, today.getTimeInMillis());

        dialog = MonthDayDialog.createFromToday(this);
        dialog.showCursor(today, cursor);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            // The listener is removed first, so dismissing here does not call finish again on an
            // activity already being destroyed.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        if (cursor != null) {
            // The cursor is closed only after the dialog is gone, as the dialog reads it while
            // shown.
            cursor.close();
        }
        super.onDestroy();
    }

    /**
     * Required by the listener; the dialog always stays on today.
     */
    @Override
    public void onPreviousDay() {
        // no day arrows on this screen
    }

    @Override
    public void onNextDay() {
        // no day arrows on this screen
    }

    @Override
    public void onAddNote() {
        // Starts a new note whose reminder is set to today's midnight, the same day the dialog
        // shows.
        startActivity(NoteIntents.createReminderIntent(this,
                NoteColumns.NoteColumnsKeys.CONTENT_URI, 0, 0, today.getTimeInMillis()));
    }

    @Override
    public void onNoteSelected(long id) {
        startActivity(NoteIntents.viewNoteIntent(this, NoteColumns.NoteColumnsKeys.CONTENT_URI, id,
                "TODAY"));
    }
}
