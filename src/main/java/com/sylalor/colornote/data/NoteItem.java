/*
 * Maps one notes-table row into plain fields and offers getters, several of them aliases of the
 * same column. loadFromCursor copies only the columns the cursor carries, so a narrow projection
 * leaves the other fields at their defaults or earlier values. getContent(Context) is the one
 * getter that does work: for a locked row it picks a cipher by the stored version and decrypts the
 * text, taking the password from ColorNames for version 2.
 */
package com.sylalor.colornote.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sylalor.colornote.error.NoteException;

import java.security.GeneralSecurityException;

/**
 * One row of the notes table. Columns missing from the cursor keep their defaults.
 */
public class NoteItem {
    /**
     * Row id; getUri appends it to the notes content URI.
     */
    private long id;
    private String title = "";
    private String content = "";
    private int type;
    private int noteType;
    private int color;
    private int folderId;
    /**
     * Bit field: isCompleted tests 16 and hasWarning tests 4096.
     */
    private int status;
    /**
     * Lock state from the encrypted column: 0 means unlocked, and any other value is the cipher
     * version the text was encrypted with.
     */
    private int encrypted;
    /**
     * active_state: 32 marks the recycle bin, and 256 marks a row that NoteQuery has deleted for
     * good.
     */
    private int activeState;
    private String tags = "";
    /**
     * Read back by getCategory.
     */
    private int importance;
    private long createdTime;
    private long modifiedTime;
    private int reminderType;
    private int reminderOption;
    private long reminderDate;
    private long reminderBase;
    private int reminderRepeat;
    private long reminderRepeatEnds;

    public NoteItem() {
    }

    public NoteItem(Cursor cursor) {
        loadFromCursor(cursor);
    }

    private static int index(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }

    public void loadFromCursor(Cursor cursor) {
        int i;
        // getColumnIndex returns -1 for a column the cursor lacks, which skips the assignment, so
        // reusing the object with another cursor keeps the old values of absent columns.
        if ((i = index(cursor, "_id")) >= 0) id = cursor.getLong(i);
        // A NULL column makes getString return null, which replaces the empty-string default.
        if ((i = index(cursor, "title")) >= 0) title = cursor.getString(i);
        if ((i = index(cursor, "note")) >= 0) content = cursor.getString(i);
        if ((i = index(cursor, "type")) >= 0) type = cursor.getInt(i);
        if ((i = index(cursor, "note_type")) >= 0) noteType = cursor.getInt(i);
        if ((i = index(cursor, "color_index")) >= 0) color = cursor.getInt(i);
        if ((i = index(cursor, "folder_id")) >= 0) folderId = cursor.getInt(i);
        if ((i = index(cursor, "status")) >= 0) status = cursor.getInt(i);
        if ((i = index(cursor, "encrypted")) >= 0) encrypted = cursor.getInt(i);
        if ((i = index(cursor, "active_state")) >= 0) activeState = cursor.getInt(i);
        if ((i = index(cursor, "tags")) >= 0) tags = cursor.getString(i);
        if ((i = index(cursor, "importance")) >= 0) importance = cursor.getInt(i);
        if ((i = index(cursor, "created_date")) >= 0) createdTime = cursor.getLong(i);
        if ((i = index(cursor, "modified_date")) >= 0) modifiedTime = cursor.getLong(i);
        if ((i = index(cursor, "reminder_type")) >= 0) reminderType = cursor.getInt(i);
        if ((i = index(cursor, "reminder_option")) >= 0) reminderOption = cursor.getInt(i);
        if ((i = index(cursor, "reminder_date")) >= 0) reminderDate = cursor.getLong(i);
        if ((i = index(cursor, "reminder_base")) >= 0) reminderBase = cursor.getLong(i);
        if ((i = index(cursor, "reminder_repeat")) >= 0) reminderRepeat = cursor.getInt(i);
        if ((i = index(cursor, "reminder_repeat_ends")) >= 0) reminderRepeatEnds = cursor.getLong(i);
    }

    public long getId() {
        return id;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, id);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The stored text; for a locked note this is the encrypted form.
     */
    public String getContent() {
        return content;
    }

    /**
     * The readable text; a locked note's text is decrypted with the cipher version it was locked
     * with (version 2 takes the user's password).
     */
    public String getContent(Context context) throws NoteException {
        if (encrypted == 0) {
            return content;
        }
        // The stored version picks the cipher, so text reads back with the same algorithm it was
        // locked with; the mode is set to DECRYPT before doFinal runs.
        PbeEncrypter cipher = PbeCipherFactory.createForVersion(encrypted);
        if (encrypted == 2) {
            // Other versions get no password set here.
            cipher.setPassword(ColorNames.getPassword(context));
        }
        cipher.setMode(PbeEncrypter.CipherMode.DECRYPT);
        try {
            return cipher.doFinal(content);
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException from doFinal reaches callers wrapped in NoteException.
            throw new NoteException(e);
        }
    }

    public String getTag() {
        return tags;
    }

    /**
     * Returns importance; no separate category column is read.
     */
    public int getCategory() {
        return importance;
    }

    public int getType() {
        return type;
    }

    public int getNoteType() {
        return noteType;
    }

    public int getColor() {
        return color;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getStatus() {
        return status;
    }

    public boolean isLocked() {
        return encrypted != 0;
    }

    /** The lock state as stored (0 = not locked). */
    public int getLocked() {
        return encrypted;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public int getReminderType() {
        return reminderType;
    }

    public int getReminderOption() {
        return reminderOption;
    }

    public long getReminderDate() {
        return reminderDate;
    }

    public long getReminderBase() {
        return reminderBase;
    }

    public int getReminderRepeat() {
        return reminderRepeat;
    }

    public long getReminderRepeatEnds() {
        return reminderRepeatEnds;
    }

    public int getFolder() {
        return folderId;
    }

    /** The status bits (same as getStatus). */
    public int getFlags() {
        return status;
    }

    /** Checked off in the list: status bit 16. */
    public boolean isCompleted() {
        // Status 4112 (16 + 4096) makes both isCompleted and hasWarning true, while status 4096
        // alone makes only hasWarning true.
        return (status & 16) != 0;
    }

    /** Marked when sync gave it a new identity (status bit 4096): a copy to check. */
    public boolean hasWarning() {
        return (status & 4096) != 0;
    }

    /**
     * getLocked, getLockType and getLockState all return the same encrypted value.
     */
    public int getLockType() {
        return encrypted;
    }

    public int getLockState() {
        return encrypted;
    }

    /** 0 active, 32 in the recycle bin. */
    public int getDeletedState() {
        return activeState;
    }

    /**
     * getReminderTime, getScheduledTime and getEventTime all return reminder_date, and
     * getStartTime returns reminder_base.
     */
    public long getReminderTime() {
        return reminderDate;
    }

    /** The time the note is scheduled for, by which the reminder sort orders notes. */
    public long getScheduledTime() {
        return reminderDate;
    }

    public long getEventTime() {
        return reminderDate;
    }

    public long getStartTime() {
        return reminderBase;
    }

    public int getRepeat() {
        return reminderRepeat;
    }

    public long getRepeatEnd() {
        return reminderRepeatEnds;
    }
}
