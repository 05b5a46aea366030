/*
 * Keeps one wake-up alarm pointed at the earliest pending time or all-day reminder, and shows
 * reminder notifications when it fires. renewAlarms queries notes in date order, then sets or
 * cancels the alarm and records its time and note id in InternalPrefs. fireDueAlarms shows each
 * due reminder and marks it shown by copying reminder_date into reminder_last. It moves repeating
 * reminders to their next date and then calls renewAlarms. updateAlarm and renewOnBoot post pinned
 * notes directly. Notification ids and activity request codes are the note id cast to int, so each
 * note owns one notification.
 */
package com.sylalor.colornote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.NoteEditor;
import com.sylalor.colornote.data.InternalPrefs;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.receiver.ReminderReceiver;
import com.sylalor.colornote.util.NotificationHelper;

import java.util.Calendar;

/**
 * Reminder alarms. One AlarmManager alarm stands for the earliest pending time reminder
 * (reminder_type 32) or all-day reminder (reminder_type 16, due from the start of its day);
 * InternalPrefs keeps its time and note id. When it fires, every due reminder is shown through
 * NotificationHelper, repeating ones move on to their next occurrence, and the alarm is set again.
 * Notes pinned to the status bar (reminder_type 128) get a lasting notification.
 */
public class AlarmScheduler {
    public static final int TYPE_ALL_DAY = 16;
    public static final int TYPE_TIME = 32;
    public static final int TYPE_PIN = 128;

    // reminder_repeat codes
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_DAILY = 16;
    public static final int REPEAT_WEEKLY = 32;
    public static final int REPEAT_MONTHLY = 64;
    public static final int REPEAT_YEARLY = 128;
    /** An agenda item with no date: it comes back every day until done. */
    public static final int REPEAT_NO_DATE = 144;

    /**
     * Appended to every query, so only notes with active_state 0 take part in alarms or pins.
     */
    private static final String ACTIVE = " AND active_state = 0";
    /** The reminders that the alarm stands for; takes the two types as arguments. */
    private static final String ALARMED = "reminder_type IN (?, ?) AND reminder_date > reminder_last";

    /**
     * Brings the alarm and the status bar up to date with the note; true when the note takes
     * part in reminders, so a list showing it should refresh.
     */
    public static boolean updateAlarm(NoteItem note) {
        // A null note changes nothing, not even the alarm.
        if (note == null) {
            return false;
        }
        Context context = ColorNoteApp.getInstance().getAppContext();
        // Any type other than a pin cancels the note's notification by id, so a pin that was
        // turned off, or a reminder already shown, is removed.
        if (note.getReminderType() == TYPE_PIN) {
            showPinned(context, note);
        } else {
            NotificationHelper.getInstance(context).cancelNotification((int) note.getId());
        }
        // Rescheduled for every change, since a new date or type may change which reminder is
        // earliest.
        renewAlarms(context);
        return note.getReminderType() != 0;
    }

    /**
     * Sets the alarm for the earliest time or all-day reminder still to come, or cancels it when
     * there is none.
     */
    public static void renewAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // alarmIntent always builds the same broadcast with request code 0, so set replaces the
        // previous alarm and cancel matches it.
        PendingIntent pi = alarmIntent(context);
        // Ascending reminder_date puts the earliest pending reminder first, and only that row is
        // read; the two arguments fill the IN list in order.
        Cursor c = context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                new String[] {"_id", "reminder_date"}, ALARMED + ACTIVE,
                new String[] {String.valueOf(TYPE_TIME), String.valueOf(TYPE_ALL_DAY)},
                "reminder_date ASC");
        long id = 0;
        long time = 0;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    time = c.getLong(1);
                }
            } finally {
                c.close();
            }
        }
        // time stays 0 when the cursor is null or empty, so with nothing pending the alarm is
        // cancelled and the stored schedule cleared.
        if (time == 0) {
            am.cancel(pi);
            InternalPrefs.clearAlarmSchedule(context);
            return;
        }
        // RTC_WAKEUP fires at this wall-clock time in milliseconds even while the device sleeps.
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
        InternalPrefs.setTimeAlarmSchedule(context, time);
        InternalPrefs.setTimeAlarmId(context, id);
    }

    /**
     * The status bar loses its notifications on a reboot: the pinned notes are shown again.
     */
    public static void renewOnBoot(Context context) {
        Cursor c = context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                null, "reminder_type = ?" + ACTIVE, new String[] {String.valueOf(TYPE_PIN)}, null);
        if (c == null) {
            return;
        }
        try {
            // Each pinned note is posted again under its note id, so posting replaces rather than
            // duplicates.
            while (c.moveToNext()) {
                showPinned(context, new NoteItem(c));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Shows every time and all-day reminder that is due and not yet shown, moves repeating ones
     * on, and sets the alarm for the next. Called by the alarm.
     */
    public static void fireDueAlarms(Context context, long now) {
        // Due means reminder_date is at or before now but still greater than reminder_last, so not
        // yet shown; the arguments follow the placeholders: the two types, then now.
        Cursor c = context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                null, ALARMED + " AND reminder_date <= ?" + ACTIVE,
                new String[] {String.valueOf(TYPE_TIME), String.valueOf(TYPE_ALL_DAY),
                        String.valueOf(now)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    NoteItem note = new NoteItem(c);
                    // All-day reminders show as agenda notifications; every other row matched here
                    // is TYPE_TIME.
                    if (note.getReminderType() == TYPE_ALL_DAY) {
                        showAgenda(context, note);
                    } else {
                        showAlarm(context, note);
                    }
                    ContentValues values = new ContentValues();
                    // Copying the shown date into reminder_last makes reminder_date >
                    // reminder_last false, so a one-off reminder leaves both queries for good.
                    values.put("reminder_last", note.getReminderDate());
                    if (note.getReminderRepeat() != REPEAT_NONE) {
                        // The next date is counted from reminder_base, not from the shown date,
                        // and must be strictly after now: a daily 08:00 reminder fired at 08:05
                        // moves to 08:00 the next day.
                        long next = nextOccurrence(context, note.getReminderRepeat(), note.getId(),
                                note.getReminderBase(), now + 1, 0);
                        long ends = note.getReminderRepeatEnds();
                        // With no next date, or one past the repeat end, reminder_date stays equal
                        // to reminder_last and the repeat stops; ends 0 means no end.
                        if (next != 0 && (ends == 0 || next <= ends)) {
                            values.put("reminder_date", next);
                        }
                    }
                    context.getContentResolver().update(note.getUri(), values, null, null);
                }
            } finally {
                c.close();
            }
        }
        // Renewal runs after all the updates, so the alarm targets the next reminder still
        // pending, or is cancelled.
        renewAlarms(context);
    }

    /**
     * The first occurrence of a repeat rule, counted from base, that is at or after {@code after};
     * 0 when a one-off time has passed. mode is accepted for callers that walk a calendar.
     */
    public static long nextOccurrence(Context context, int repeat, long id, long base, long after,
            int mode) {
        // A one-off reminder returns base if it is not before after, else 0.
        if (repeat == REPEAT_NONE) {
            return base >= after ? base : 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(base);
        int field;
        switch (repeat) {
            case REPEAT_WEEKLY:
                field = Calendar.WEEK_OF_YEAR;
                break;
            case REPEAT_MONTHLY:
                field = Calendar.MONTH;
                break;
            case REPEAT_YEARLY:
                field = Calendar.YEAR;
                break;
            // REPEAT_DAILY, REPEAT_NO_DATE and any other code step by one day.
            default:
                field = Calendar.DAY_OF_MONTH;
        }
        int steps = 0;
        // Each candidate is base plus a whole number of periods, recomputed from base rather than
        // added to the last result, so the day of month does not drift. Monthly from 31 January
        // gives the end of February, then 31 March. A base already at or after after is returned
        // unchanged.
        while (cal.getTimeInMillis() < after) {
            steps++;
            cal.setTimeInMillis(base);
            cal.add(field, steps);
        }
        return cal.getTimeInMillis();
    }

    static void showAlarm(Context context, NoteItem note) {
        NotificationHelper helper = NotificationHelper.getInstance(context);
        // For locked notes the content stays out of the notification and only the title shows.
        String text = note.isLocked() ? null : note.getContent();
        helper.showNotification((int) note.getId(), helper.buildAlarmNotification(R.mipmap.icon, 0,
                note.getTitle(), text, context.getString(R.string.reminder_time_alarm),
                note.getReminderDate(), viewIntent(context, note)));
    }

    static void showAgenda(Context context, NoteItem note) {
        NotificationHelper helper = NotificationHelper.getInstance(context);
        String text = note.isLocked() ? null : note.getContent();
        helper.showNotification((int) note.getId(), helper.buildAgendaNotification(R.mipmap.icon,
                note.getTitle(), text, null, context.getString(R.string.reminder_all_day), 0,
                viewIntent(context, note)));
    }

    static void showPinned(Context context, NoteItem note) {
        NotificationHelper helper = NotificationHelper.getInstance(context);
        String text = note.isLocked() ? null : note.getContent();
        helper.showNotification((int) note.getId(), helper.buildPinNotification(note.getId(),
                R.mipmap.icon, 0, note.getTitle(), text,
                context.getString(R.string.reminder_pin_to_status_bar), viewIntent(context, note)));
    }

    private static PendingIntent viewIntent(Context context, NoteItem note) {
        Uri uri = note.getUri();
        // Opens the note in NoteEditor; FLAG_ACTIVITY_NEW_TASK is needed because the start comes
        // from a notification, outside any task.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, NoteEditor.class);
        intent.putExtra("EXTRA_VIEW_FROM", "NOTIFICATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The note id as request code keeps each note's PendingIntent distinct;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_IMMUTABLE stops
        // the receiver of the intent from changing it.
        return PendingIntent.getActivity(context, (int) note.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        // With the fixed request code and action, every call returns the same PendingIntent for
        // ReminderReceiver.
        intent.setAction(ReminderReceiver.ACTION_ALARM);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
