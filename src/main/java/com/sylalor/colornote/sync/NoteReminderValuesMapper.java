/*
 * Stateless ValuesWriter that copies every NoteReminder field into its reminder_* column, storing
 * each Timestamp as its millis.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.store.ValuesWriter;

/**
 * Writes a note's reminder into the reminder columns of the notes table.
 */
public class NoteReminderValuesMapper implements ValuesWriter<NoteReminder> {

    /**
     * Returns a new instance on each call; the writer holds no state, so one instance can be
     * reused.
     */
    public static NoteReminderValuesMapper create() {
        return new NoteReminderValuesMapper();
    }

    @Override
    public void writeValues(ContentValues values, NoteReminder reminder) {
        // The millis of every Timestamp field is read, so none of the reminder's Timestamps may be
        // null.
        values.put("reminder_type", reminder.type);
        values.put("reminder_date", reminder.when.millis);
        values.put("reminder_base", reminder.base.millis);
        values.put("reminder_last", reminder.last.millis);
        values.put("reminder_option", reminder.option);
        values.put("reminder_repeat", reminder.repeat);
        values.put("reminder_duration", reminder.duration);
        values.put("reminder_repeat_ends", reminder.repeatEnd.millis);
    }
}
