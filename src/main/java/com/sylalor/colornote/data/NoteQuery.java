/*
 * Builds selection strings, arguments and sort orders for the notes content URI and runs them
 * through the ContentResolver, so the provider does the database work. Row state drives most
 * filters: active_state 0 marks listed notes, 32 the recycle bin and 256 rows deleted for good,
 * which keep their row with title and text blanked. Readers return a Cursor the caller must close,
 * or a NoteItem that is read and closed here. Writers update by URI, and id lists become IN
 * clauses with one placeholder per id.
 */
package com.sylalor.colornote.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sylalor.colornote.error.NoteException;
import com.sylalor.colornote.receiver.NoteWidgetUpdater;
import com.sylalor.colornote.util.CalendarUtils;
import com.sylalor.colornote.util.NotificationHelper;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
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
        // Callers bind the same %-wrapped pattern to both placeholders, so one word is looked for
        // in title and text alike.
        return "active_state != 32 AND (title LIKE ? OR note LIKE ?)";
    }

    /**
     * True when any of the notes is locked, so the password must be checked first.
     */
    public static boolean needsPasswordCheck(Context context, Uri folderUri, List<Long> ids) {
        // Null or empty ids answer false without a query.
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        StringBuilder selection = new StringBuilder("encrypted != 0 AND _id IN (");
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            // Ids [5, 9] give encrypted != 0 AND _id IN (?,?) with arguments 5 and 9; one matching
            // row is enough for true.
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids.get(i));
        }
        selection.append(")");
        Cursor cursor = context.getContentResolver().query(folderUri, new String[] {"_id"},
                selection.toString(), args, null);
        // A null cursor counts as no locked notes, and a real cursor is closed in finally whatever
        // getCount does.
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
        // The query is bound as an argument rather than spliced into the SQL, but % and _ in it
        // still act as LIKE wildcards; SQLite's LIKE ignores case for ASCII letters.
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

    /**
     * Appends one placeholder per id and writes the ids into args from index 1, leaving args[0]
     * for the prefix's own placeholder, so args must hold ids.size() + 1 slots. Prefix
     * active_state = ? with ids [3, 7] gives active_state = ? AND _id IN (?,?) and args {32, 3, 7}
     * once the caller has set args[0].
     */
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
        // This is an update, not a delete: every bin row keeps its id and becomes a blank row with
        // state 256.
        context.getContentResolver().update(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                purgedValues(), "active_state = ?", new String[] {"32"});
    }

    /** Takes notes out of the recycle bin. */
    public static void restoreNotes(Context context, Uri folderUri, List<Long> ids) {
        // ids must not be null; an empty list returns before any selection is built.
        if (ids.isEmpty()) {
            return;
        }
        String[] args = new String[ids.size() + 1];
        // Binding 32 first limits the update to listed notes that are in the bin, and listed ids
        // outside it are left as they are.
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
        // As in restoreNotes, only listed notes still in the bin are blanked to state 256.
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
        // start becomes the first day of the month with its time cleared, and end the same instant
        // one month later, so the range is half-open, [start, end).
        CalendarUtils.clearTime(start);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        String from = String.valueOf(start.getTimeInMillis());
        String to = String.valueOf(end.getTimeInMillis());
        // One-off reminders need a date inside the range, while repeating ones only need to start
        // before the month ends and not end before it starts, so a listed repeating note may have
        // no occurrence in the month itself. Binned (32) and purged (256) rows never match.
        String selection = "reminder_type != 0 AND active_state != 32 AND active_state != 256"
                + " AND ((reminder_repeat = 0 AND reminder_date >= ? AND reminder_date < ?)"
                + " OR (reminder_repeat != 0 AND reminder_base < ?"
                + " AND (reminder_repeat_ends = 0 OR reminder_repeat_ends >= ?)))";
        String[] args;
        if (viewMode != 0) {
            selection += " AND color_index = ?";
            // Arguments follow placeholder order: from and to for the one-off dates, to for
            // reminder_base, from for reminder_repeat_ends, then the colour. viewMode 3 adds
            // color_index = ? bound to 3.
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
        // Adding one calendar day rather than a fixed count of milliseconds keeps the end at the
        // next midnight on days with a clock change.
        end.add(Calendar.DAY_OF_MONTH, 1);
        // Only reminder_date is tested, so a repeating reminder shows on a day only when its
        // stored date falls on that day.
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                "reminder_type != 0 AND active_state != 32 AND active_state != 256"
                        + " AND reminder_date >= ? AND reminder_date < ?",
                new String[] {String.valueOf(from), String.valueOf(end.getTimeInMillis())},
                "reminder_date ASC");
    }

    /**
     * Adds a note to the folder; a colour of 0 takes the default colour.
     */
    public static Uri insertNote(Context context, int type, int noteType, int color, int folder,
            String title, String note) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("note_type", noteType);
        values.put("color_index", color != 0 ? color : NoteSettings.getDefaultColor(context));
        values.put("folder_id", folder);
        // A null title or note is stored as an empty string, and columns not put here are left to
        // the provider.
        values.put("title", title == null ? "" : title);
        values.put("note", note == null ? "" : note);
        return context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, values);
    }

    /** The note the URI names, or null when there is none. */
    public static NoteItem getNote(Context context, Uri uri) {
        Cursor c = queryNote(context, uri);
        if (c == null) {
            return null;
        }
        try {
            // moveToFirst is false on an empty cursor, which gives null; the cursor is closed in
            // finally either way, since the NoteItem holds copied values.
            return c.moveToFirst() ? new NoteItem(c) : null;
        } finally {
            c.close();
        }
    }

    /** Notes outside the recycle bin titled exactly so, last changed first. */
    public static Cursor queryByName(Context context, String name) {
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                "title = ? AND active_state != 32 AND active_state != 256", new String[] {name},
                "modified_date DESC");
    }

    /** Notes outside the recycle bin whose title or text holds the words, last changed first. */
    public static Cursor queryByDescription(Context context, String description) {
        String like = "%" + description + "%";
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                getActiveSelection(), new String[] {like, like}, "modified_date DESC");
    }

    /** Writes the note's fields back, as changed. */
    public static void updateNote(Context context, Uri uri, String title, int folder, String note,
            int color, String tags, long reminderDate, int importance) {
        // Every argument is written as given, nulls included. Of the reminder columns only
        // reminder_date is set, so the type, base and repeat columns keep their old values.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("folder_id", folder);
        values.put("note", note);
        values.put("color_index", color);
        values.put("tags", tags);
        values.put("reminder_date", reminderDate);
        values.put("importance", importance);
        // modified_date is stamped with the current time whatever changed, so even an unchanged
        // save moves the note up in the modified sort.
        values.put("modified_date", System.currentTimeMillis());
        context.getContentResolver().update(uri, values, null, null);
    }

    /** The one note the URI names, all columns. */
    public static Cursor queryNote(Context context, Uri uri) {
        return context.getContentResolver().query(uri, null, null, null, null);
    }

    /**
     * Empties the notes database for a wipe-out: every note, the recycle bin's included, and the
     * sync account, so the device stays signed out.
     */
    public static void clearAll(Context context) {
        // The provider deletes every note row, and the SyncAccount table is then cleared through a
        // writable session while the shared read lock is held. The lock is released in finally
        // even if that delete throws.
        context.getContentResolver().delete(NoteColumns.NoteColumnsKeys.CONTENT_URI, null, null);
        NoteDatabaseManager.lockRead();
        try {
            NoteProvider.getDatabaseManager(context).writableSession().delete("SyncAccount", null, null);
        } finally {
            NoteDatabaseManager.unlockRead();
        }
    }

    /**
     * The notes list: active notes of the category (its space; 16 is the archive), of one colour
     * (mode 1, folder = the colour) or of all (mode 2), of one type when filterType is not
     * negative, in the order of a sort key: 1 modified, 2 title, 3 colour, 4 reminder (notes with
     * one only), 5 created, 7 reminder date. No note state is hidden from the list but not
     * deleted, so showHidden and filterMode change nothing.
     */
    public static Cursor queryNotes(Context context, boolean showHidden, int sortKey, int mode,
            int folder, int filterType, int category, int filterMode) {
        // Only rows with active_state 0 are listed, so bin and purged rows drop out; placeholders
        // are appended in the same order as args: space, colour, type.
        StringBuilder selection = new StringBuilder("active_state = 0 AND space = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(category));
        // Any mode other than 1, including 2, adds no colour filter.
        if (mode == 1) {
            selection.append(" AND color_index = ?");
            args.add(String.valueOf(folder));
        }
        if (filterType >= 0) {
            selection.append(" AND type = ?");
            args.add(String.valueOf(filterType));
        }
        String order;
        switch (sortKey) {
            case 2:
                order = "title ASC";
                break;
            case 3:
                order = "color_index ASC, modified_date DESC";
                break;
            case 4:
                // Sort key 4 also narrows the list to notes that have a reminder.
                selection.append(" AND reminder_type != 0");
                order = "reminder_date ASC";
                break;
            case 5:
                order = "created_date DESC";
                break;
            case 7:
                // Sort key 7 keeps notes without a reminder; those cleared by noReminderValues
                // have reminder_date 0 and so sort first.
                order = "reminder_date ASC, modified_date DESC";
                break;
            default:
                order = "modified_date DESC";
                break;
        }
        // Example: category 0, mode 1, folder 3, filterType 2 and sortKey 4 give active_state = 0
        // AND space = ? AND color_index = ? AND type = ? AND reminder_type != 0 with args {0, 3,
        // 2}, ordered by reminder_date ASC.
        return context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                selection.toString(), args.toArray(new String[0]), order);
    }

    private static void update(Context context, Uri uri, ContentValues values) {
        // A null selection leaves the choice of rows to the URI.
        context.getContentResolver().update(uri, values, null, null);
    }

    /** The status bits of the note; 0 when there is none. */
    public static int getFlags(Context context, Uri uri) {
        NoteItem note = getNote(context, uri);
        // A missing note and a note with no bits set both give 0.
        return note == null ? 0 : note.getFlags();
    }

    /** Sets the bits of mask in the status to those of value, keeping the others of current. */
    public static void updateFlags(Context context, Uri uri, int current, int value, int mask) {
        ContentValues values = new ContentValues();
        // Bits in mask come from value and the rest from current: current 4112, value 0 and mask
        // 16 give 4096, which clears completed and keeps the warning bit. current is the caller's
        // copy and is not re-read, so any other bits changed in the row since then are
        // overwritten.
        values.put("status", (current & ~mask) | (value & mask));
        update(context, uri, values);
    }

    public static int getFolderId(Context context, Uri uri) {
        NoteItem note = getNote(context, uri);
        // Gives 0 both for a missing note and for a note in folder 0.
        return note == null ? 0 : note.getFolderId();
    }

    /** True while the note is there and not deleted for good. */
    public static boolean noteExists(Context context, Uri uri) {
        NoteItem note = getNote(context, uri);
        // Recycle-bin notes (32) still count as existing; only purged rows and missing rows do
        // not.
        return note != null && note.getDeletedState() != 256;
    }

    /**
     * Locking encrypts the note's text with the user's password (or the default one while none is
     * set) and stores the cipher version in encrypted; unlocking stores the decrypted text.
     */
    public static void setLocked(Context context, Uri uri, boolean locked) throws NoteException {
        NoteItem note = getNote(context, uri);
        if (note == null) {
            throw new NoteException("note not found");
        }
        // Asking for the state the note is already in writes nothing.
        if (note.isLocked() == locked) {
            return;
        }
        ContentValues values = new ContentValues();
        if (locked) {
            // The cipher's version is stored beside the ciphertext so that getContent(Context) can
            // later pick the matching cipher to decrypt it.
            PbeEncrypter cipher = PbeCipherFactory.createForContext(context);
            try {
                values.put("note", cipher.doFinal(note.getContent()));
            } catch (GeneralSecurityException e) {
                throw new NoteException(e);
            }
            values.put("encrypted", cipher.getVersion());
        } else {
            // Decryption runs before any write, so a NoteException from it leaves the row locked
            // and unchanged.
            values.put("note", note.getContent(context));
            values.put("encrypted", 0);
        }
        // Text and lock state go in one update, so the row never holds ciphertext marked as
        // unlocked, or plain text marked as locked.
        update(context, uri, values);
    }

    public static void clearReminder(Context context, Uri uri) throws NoteException {
        update(context, uri, noReminderValues());
        // The row id, cast to int, is the notification id, so note 42's notification is 42.
        NotificationHelper.getInstance(context).cancelNotification((int) ContentUris.parseId(uri));
    }

    /** Dismisses the reminder of a list row: the note keeps no reminder. */
    public static void dismissReminder(Context context, Uri uri, int type) {
        // type is not used, and unlike clearReminder this cancels no notification.
        update(context, uri, noReminderValues());
    }

    private static ContentValues noReminderValues() {
        ContentValues values = new ContentValues();
        values.put("reminder_type", 0);
        values.put("reminder_option", 0);
        values.put("reminder_date", 0);
        values.put("reminder_base", 0);
        values.put("reminder_repeat", 0);
        values.put("reminder_repeat_ends", 0);
        return values;
    }

    /** Moves the note to the archive (space 16). */
    public static void archiveNote(Context context, Uri uri) {
        ContentValues values = new ContentValues();
        values.put("space", 16);
        update(context, uri, values);
    }

    public static void archiveNotes(Context context, Uri folderUri, List<Long> ids) {
        for (long id : ids) {
            archiveNote(context, ContentUris.withAppendedId(folderUri, id));
        }
    }

    /** Takes the notes out of the archive, back to the notes (space 0). */
    public static void unarchiveNotes(Context context, Uri folderUri, List<Long> ids) {
        ContentValues values = new ContentValues();
        values.put("space", 0);
        for (long id : ids) {
            update(context, ContentUris.withAppendedId(folderUri, id), values);
        }
    }

    /** Marks the notes changed now, so they list and sync as just modified. */
    public static void refreshNotes(Context context, Uri folderUri, List<Long> ids) {
        ContentValues values = new ContentValues();
        // The time is read once, so every listed note gets the same stamp.
        values.put("modified_date", System.currentTimeMillis());
        for (long id : ids) {
            update(context, ContentUris.withAppendedId(folderUri, id), values);
        }
    }

    public static void moveNotes(Context context, Uri folderUri, List<Long> ids, String folder) {
        ContentValues values = new ContentValues();
        // folder is parsed before any update, so a non-numeric value throws NumberFormatException
        // and moves nothing.
        values.put("folder_id", Integer.parseInt(folder));
        for (long id : ids) {
            update(context, ContentUris.withAppendedId(folderUri, id), values);
        }
    }

    /** Deletes the note for good. */
    public static void purgeNote(Context context, Uri uri) {
        // There is no state check here, so a note outside the bin is blanked to 256 as well.
        update(context, uri, purgedValues());
    }

    /** Moves the note to the recycle bin (active_state 32); its folder stays as it is. */
    public static void removeNote(Context context, Uri uri, int folder) {
        // folder is not used. The note moves to the bin first, then its notification is cancelled
        // and the widget is refreshed from the URI.
        ContentValues values = new ContentValues();
        values.put("active_state", 32);
        update(context, uri, values);
        NotificationHelper.getInstance(context).cancelNotification((int) ContentUris.parseId(uri));
        NoteWidgetUpdater.refreshFromUri(context, uri);
    }

    public static void setColor(Context context, Uri uri, int color, int folder) {
        ContentValues values = new ContentValues();
        // folder is not used; only color_index changes, and modified_date is not touched.
        values.put("color_index", color);
        update(context, uri, values);
    }

    /**
     * Marks the current occurrence of a repeating reminder as done at now (reminder_last); the
     * reminder alarm takes the next occurrence from there. The rule itself stays as stored.
     */
    public static void scheduleReminder(Context context, Uri uri, long now, int type, int repeat,
            long start, long reminder, long repeatEnd, boolean notify, boolean reschedule) {
        ContentValues values = new ContentValues();
        // Only now is written; type, repeat, start, reminder, repeatEnd, notify and reschedule do
        // not reach the row.
        values.put("reminder_last", now);
        update(context, uri, values);
    }
}
