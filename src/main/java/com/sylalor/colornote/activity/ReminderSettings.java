package com.sylalor.colornote.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.dialog.DialogFactory;
import com.sylalor.colornote.util.CalendarUtils;

import java.util.Calendar;

/**
 * Sets a note's time reminder: a date from the date picker, then a time, kept with the note's
 * repeat rule. NoteActions.showReminderSettings passes the note's reminder fields as extras.
 */
public class ReminderSettings extends ThemeTransparentActivity {
    private long noteId;
    private int repeat;
    private long repeatEnds;
    private final Calendar time = CalendarUtils.now();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noteId = getIntent().getLongExtra("_id", 0);
        repeat = getIntent().getIntExtra("reminder_repeat", 0);
        repeatEnds = getIntent().getLongExtra("reminder_repeat_ends", 0);
        long date = getIntent().getLongExtra("reminder_date", 0);
        if (date > 0) {
            time.setTimeInMillis(date);
        }
        if (savedInstanceState == null) {
            DialogFactory.newDatePicker(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    time.set(year, month, day);
                    showTimePicker();
                }
            }, CalendarUtils.getYear(time), CalendarUtils.getMonth(time))
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    void showTimePicker() {
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                save();
            }
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    void save() {
        ContentValues values = new ContentValues();
        values.put("reminder_type", AlarmScheduler.TYPE_TIME);
        values.put("reminder_date", time.getTimeInMillis());
        values.put("reminder_base", time.getTimeInMillis());
        values.put("reminder_last", 0);
        values.put("reminder_repeat", repeat);
        values.put("reminder_repeat_ends", repeatEnds);
        getContentResolver().update(
                ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, noteId),
                values, null, null);
        AlarmScheduler.renewAlarms(this);
    }
}
