/*
 * Walks the user through a chain of dialogs that ends in writing a note's reminder columns and
 * rescheduling its alarm. The dialog on screen is recorded in step, and together with type,
 * repeat, repeatEnds and time it is saved in the instance state, so a recreated activity reopens
 * that same dialog with the choices made so far. Each dialog's choice calls the next show method;
 * a pin, no repeat or the end date jumps to save, which finishes the activity. Cancelling any
 * dialog finishes it without writing.
 */
package com.sylalor.colornote.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.receiver.NoteWidgetUpdater;
import com.sylalor.colornote.tutorial.TutorialHelper;
import com.sylalor.colornote.tutorial.TutorialManager.TutorialStep;
import com.sylalor.colornote.util.CalendarUtils;
import com.sylalor.colornote.util.DialogFactory;

import java.util.Calendar;

/**
 * Sets a note's reminder: first its kind (time alarm, all-day, pinned to the status bar); a time
 * alarm then takes a date and a time, an all-day reminder a date, and both a repeat rule with its
 * end. NoteActions.showReminderSettings passes the note's reminder fields as extras.
 */
public class ReminderSettings extends ThemeTransparentActivity {
    /**
     * In the order of the kind labels built in onCreate: a row index maps to a type here, and
     * indexOf maps a type back to its row to preselect it.
     */
    private static final int[] TYPES = {AlarmScheduler.TYPE_TIME, AlarmScheduler.TYPE_ALL_DAY,
            AlarmScheduler.TYPE_PIN};
    /** In the order of R.array.repeat_entries. */
    private static final int[] REPEATS = {AlarmScheduler.REPEAT_NONE, AlarmScheduler.REPEAT_DAILY,
            AlarmScheduler.REPEAT_WEEKLY, AlarmScheduler.REPEAT_MONTHLY,
            AlarmScheduler.REPEAT_YEARLY};

    /**
     * Which dialog is on screen. Each show method sets it first, so onSaveInstanceState records
     * the dialog to reopen.
     */
    private static final int STEP_KINDS = 0;
    private static final int STEP_DATE = 1;
    private static final int STEP_TIME = 2;
    private static final int STEP_REPEAT = 3;
    private static final int STEP_REPEAT_END = 4;

    private long noteId;
    private int type;
    private int repeat;
    private long repeatEnds;
    /**
     * The reminder's date and time being edited; it keeps the current time when the note has no
     * date.
     */
    private final Calendar time = CalendarUtils.now();
    private int step = STEP_KINDS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras read as 0, and a reminder_date of 0 or less leaves time at now.
        noteId = getIntent().getLongExtra("_id", 0);
        type = getIntent().getIntExtra("reminder_type", 0);
        repeat = getIntent().getIntExtra("reminder_repeat", 0);
        repeatEnds = getIntent().getLongExtra("reminder_repeat_ends", 0);
        long date = getIntent().getLongExtra("reminder_date", 0);
        if (date > 0) {
            time.setTimeInMillis(date);
        }
        // After recreation the saved values replace those read from the extras above, which the
        // intent still carries.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            repeat = savedInstanceState.getInt("repeat");
            repeatEnds = savedInstanceState.getLong("repeat_ends");
            time.setTimeInMillis(savedInstanceState.getLong("time"));
            step = savedInstanceState.getInt("step");
        }
        // Only the first step shows the kind list; the later steps reopen their own dialog
        // straight away.
        if (step == STEP_KINDS) {
            String[] types = {getString(R.string.reminder_time_alarm),
                    getString(R.string.reminder_all_day),
                    getString(R.string.reminder_pin_to_status_bar)};
            final AlertDialog kinds = new AlertDialog.Builder(this).setTitle(R.string.menu_reminder)
                    .setSingleChoiceItems(types, indexOf(TYPES, type),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    type = TYPES[which];
                                    // A pin has no date and no repeat, so the repeat fields are
                                    // cleared and it is saved without further dialogs.
                                    if (type == AlarmScheduler.TYPE_PIN) {
                                        repeat = AlarmScheduler.REPEAT_NONE;
                                        repeatEnds = 0;
                                        save();
                                    } else {
                                        showDatePicker();
                                    }
                                }
                            }).create();
            show(kinds);
            // When the tutorial is at this step, its action clicks row 2, the pin row, which runs
            // the pin branch above.
            TutorialHelper.showStepIfCurrent(this, TutorialStep.STEP25_CHOOSE_PIN_TO_STATUSBAR,
                    kinds.getListView(), new Runnable() {
                        @Override
                        public void run() {
                            kinds.getListView().performItemClick(null, 2, 2);
                        }
                    });
        } else if (step == STEP_DATE) {
            showDatePicker();
        } else if (step == STEP_TIME) {
            showTimePicker();
        } else if (step == STEP_REPEAT) {
            showRepeatChooser();
        } else if (step == STEP_REPEAT_END) {
            showRepeatEndPicker();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putInt("repeat", repeat);
        outState.putLong("repeat_ends", repeatEnds);
        outState.putLong("time", time.getTimeInMillis());
        outState.putInt("step", step);
    }

    /**
     * Linear search returning the first match; -1 when the value is absent, which the
     * single-choice lists take as no row checked.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the dialog; cancelling any step leaves the reminder as it was. */
    private void show(Dialog dialog) {
        // Dismissing after a choice is not a cancel, so only back or a touch outside ends the
        // activity here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    void showDatePicker() {
        step = STEP_DATE;
        show(DialogFactory.createDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Setting only year, month and day keeps the hour and minute, so a time alarm's
                // picker opens at the earlier time.
                time.set(year, month, day);
                if (type == AlarmScheduler.TYPE_TIME) {
                    showTimePicker();
                } else {
                    // An all-day reminder is due from the start of its day.
                    CalendarUtils.clearTime(time);
                    showRepeatChooser();
                }
            }
        }, CalendarUtils.getYear(time), CalendarUtils.getMonth(time),
                CalendarUtils.getDayOfMonth(time), false));
    }

    void showTimePicker() {
        step = STEP_TIME;
        show(new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Seconds and milliseconds are zeroed so the reminder falls exactly on the chosen
                // minute.
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                showRepeatChooser();
            }
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false));
    }

    void showRepeatChooser() {
        step = STEP_REPEAT;
        show(new AlertDialog.Builder(this).setTitle(R.string.repeat)
                .setSingleChoiceItems(R.array.repeat_entries, indexOf(REPEATS, repeat),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                repeat = REPEATS[which];
                                // Without a repeat there is no end, so the end is cleared and the
                                // reminder saved at once.
                                if (repeat == AlarmScheduler.REPEAT_NONE) {
                                    repeatEnds = 0;
                                    save();
                                } else {
                                    showRepeatEndPicker();
                                }
                            }
                        }).create());
    }

    /** The last day of the repeat, or none. */
    void showRepeatEndPicker() {
        step = STEP_REPEAT_END;
        // The picker starts at the stored end or at the reminder itself, whichever is later, so it
        // never opens before the first occurrence; with repeatEnds 0 it always opens at the
        // reminder's date.
        final Calendar end = CalendarUtils.getCalendar(Math.max(repeatEnds, time.getTimeInMillis()));
        DatePickerDialog dialog = (DatePickerDialog) DialogFactory.createDatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Occurrences on that day still come.
                        end.set(year, month, day, 23, 59, 59);
                        repeatEnds = end.getTimeInMillis();
                        save();
                    }
                }, CalendarUtils.getYear(end), CalendarUtils.getMonth(end),
                CalendarUtils.getDayOfMonth(end), false);
        dialog.setTitle(R.string.repeat_ends);
        // The neutral button saves a repeat with no end, which is stored as 0.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.repeat_forever),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        repeatEnds = 0;
                        save();
                    }
                });
        show(dialog);
    }

    void save() {
        // A pin has no due date, so its date and base are 0; for other kinds base starts equal to
        // date, and reminder_last is reset to 0 on every save.
        long date = type == AlarmScheduler.TYPE_PIN ? 0 : time.getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put("reminder_type", type);
        values.put("reminder_date", date);
        values.put("reminder_base", date);
        values.put("reminder_last", 0);
        values.put("reminder_repeat", repeat);
        values.put("reminder_repeat_ends", repeatEnds);
        Uri uri = ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, noteId);
        // The row is written before the alarm is rescheduled, because updateAlarm gets the note as
        // read back through this same uri.
        getContentResolver().update(uri, values, null, null);
        AlarmScheduler.updateAlarm(NoteQuery.getNote(this, uri));
        // Today widgets are refreshed against the current time, since the edited reminder may fall
        // on today.
        NoteWidgetUpdater.refreshTodayWidgets(this, System.currentTimeMillis());
        finish();
    }
}
