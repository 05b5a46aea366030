package com.sylalor.colornote.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sylalor.colornote.util.CalendarUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Note queries through the NoteProvider.
 */
public class NoteQuery {

    /**
     * Notes outside the recycle bin whose title or text matches; takes two LIKE patterns.
     */
    public static String getActiveSelection() {
        return "active_state != 32 AND (title LIKE ? OR note LIKE ?)";
    }

    /**
     * True when any of the notes is locked, so the password must be checked first.
     */
    public static boolean needsPasswordCheck(Context context, Uri folderUri, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        StringBuilder selection = new StringBuilder("encrypted != 0 AND _id IN (");
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids.get(i));
        }
        selection.append(")");
        Cursor cursor = context.getContentResolver().query(folderUri, new String[] {"_id"},
                selection.toString(), args, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Notes outside the recycle bin whose title or text contains the query.
     */
    public static Cursor searchNotes(Context context, String query) {
        String like = "%" + query + "%";
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                getActiveSelection(), new String[] {like, like}, null);
    }

    /**
     * Notes in the recycle bin (active_state 32), in the order of a sort code: 2 title,
     * 3 colour, 5 created, 6 (and any other) deleted, that is last changed.
     */
    public static Cursor queryRecycleBin(Context context, int sortOrder) {
        String order;
        switch (sortOrder) {
            case 2:
                order = "title ASC";
                break;
            case 3:
                order = "color_index ASC, modified_date DESC";
                break;
            case 5:
                order = "created_date DESC";
                break;
            default:
                order = "minor_modified_date DESC";
                break;
        }
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                "active_state = ?", new String[] {"32"}, order);
    }

    /**
     * Deleting for good leaves an empty row with active_state 256, the form in which a deletion
     * reaches the other synced devices.
     */
    private static ContentValues purgedValues() {
        ContentValues values = new ContentValues();
        values.put("active_state", 256);
        values.put("title", "");
        values.put("note", "");
        values.put("note_ext", "");
        return values;
    }

    private static String idSelection(String prefix, List<Long> ids, String[] args) {
        StringBuilder selection = new StringBuilder(prefix).append(" AND _id IN (");
        for (int i = 0; i < ids.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i + 1] = String.valueOf(ids.get(i));
        }
        return selection.append(")").toString();
    }

    /** Empties the recycle bin: every note in it is deleted for good. */
    public static void emptyRecycleBin(Context context) {
        context.getContentResolver().update(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                purgedValues(), "active_state = ?", new String[] {"32"});
    }

    /** Takes notes out of the recycle bin. */
    public static void restoreNotes(Context context, Uri folderUri, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        String[] args = new String[ids.size() + 1];
        args[0] = "32";
        ContentValues values = new ContentValues();
        values.put("active_state", 0);
        context.getContentResolver().update(folderUri, values,
                idSelection("active_state = ?", ids, args), args);
    }

    /** Deletes notes of the recycle bin for good. */
    public static void deleteNotes(Context context, Uri folderUri, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        String[] args = new String[ids.size() + 1];
        args[0] = "32";
        context.getContentResolver().update(folderUri, purgedValues(),
                idSelection("active_state = ?", ids, args), args);
    }

    /**
     * Notes with a reminder that can fall in the month: one-off reminders dated in it and
     * repeating ones begun before its end and not ended before its start. viewMode is a colour
     * filter, 0 for all colours.
     */
    public static Cursor query(Context context, Calendar month, int viewMode) {
        Calendar start = (Calendar) month.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        CalendarUtils.clearTime(start);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        String from = String.valueOf(start.getTimeInMillis());
        String to = String.valueOf(end.getTimeInMillis());
        String selection = "reminder_type != 0 AND active_state != 32 AND active_state != 256"
                + " AND ((reminder_repeat = 0 AND reminder_date >= ? AND reminder_date < ?)"
                + " OR (reminder_repeat != 0 AND reminder_base < ?"
                + " AND (reminder_repeat_ends = 0 OR reminder_repeat_ends >= ?)))";
        String[] args;
        if (viewMode != 0) {
            selection += " AND color_index = ?";
            args = new String[] {from, to, to, from, String.valueOf(viewMode)};
        } else {
            args = new String[] {from, to, to, from};
        }
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                selection, args, "reminder_date ASC");
    }

    /**
     * Notes whose reminder falls on the day holding {@code date}, earliest first.
     */
    public static Cursor queryNotesForDay(Context context, long date) {
        long from = CalendarUtils.startOfDay(date);
        Calendar end = CalendarUtils.getCalendar(from);
        end.add(Calendar.DAY_OF_MONTH, 1);
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                "reminder_type != 0 AND active_state != 32 AND active_state != 256"
                        + " AND reminder_date >= ? AND reminder_date < ?",
                new String[] {String.valueOf(from), String.valueOf(end.getTimeInMillis())},
                "reminder_date ASC");
    }
}
