/*
 * Reads a Status from a cursor row, using column positions fixed when the reader is built.
 * fromColumnNames passes each of its eighteen names to addAndGetIndex with the caller's list and
 * keeps the returned positions in the same order as the names. readRow then reads by those
 * indices, so the query must select that list as it stands.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;

import java.util.List;

/**
 * Reads a note's Status, reminder included, from the notes columns of a cursor row.
 */
public class StatusCursorReader extends CursorReader<Status> {
    private final int[] columns;

    private StatusCursorReader(int[] columns) {
        this.columns = columns;
    }

    /**
     * Adds the columns it needs to the projection and remembers their positions.
     */
    public static StatusCursorReader fromColumnNames(List<String> columnNames) {
        // The order matters: readRow uses indices 0 to 9 for the Status fields and 10 to 17 for
        // the reminder.
        String[] names = {"space", "status", "folder_id", "importance", "active_state", "type",
                "color_index", "created_date", "minor_modified_date", "note_type",
                "reminder_type", "reminder_date", "reminder_base", "reminder_last",
                "reminder_option", "reminder_repeat", "reminder_duration", "reminder_repeat_ends"};
        int[] columns = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = addAndGetIndex(columnNames, names[i]);
        }
        return new StatusCursorReader(columns);
    }

    private int getInt(Cursor cursor, int i) {
        return cursor.getInt(columns[i]);
    }

    private Timestamp getTime(Cursor cursor, int i) {
        return new Timestamp(cursor.getLong(columns[i]));
    }

    @Override
    public Status readRow(Cursor cursor) {
        NoteReminder reminder = new NoteReminder(getInt(cursor, 10), getTime(cursor, 11),
                getTime(cursor, 12), getTime(cursor, 13), getInt(cursor, 14), getInt(cursor, 15),
                getInt(cursor, 16), getTime(cursor, 17));
        // folder_id is read as a long, unlike the int columns around it.
        return new Status(getInt(cursor, 0), getInt(cursor, 1), cursor.getLong(columns[2]),
                getInt(cursor, 3), getInt(cursor, 4), getInt(cursor, 5), getInt(cursor, 6),
                getTime(cursor, 7), getTime(cursor, 8), getInt(cursor, 9), reminder);
    }
}
