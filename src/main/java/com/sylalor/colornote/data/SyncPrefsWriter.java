/*
 * Maps the fields of a sync record and its last error to keys of a SharedPreferences file. The
 * write methods only put values into an Editor that the caller supplies, so nothing is stored
 * until the caller commits or applies it. The read side goes through readTime, which tells a
 * missing key apart from a stored value. fillSyncRecord rebuilds the record from two files: the
 * record's own and the sync preferences.
 */
package com.sylalor.colornote.data;

import android.content.SharedPreferences;

import com.sylalor.colornote.sync.SyncEntry;
import com.sylalor.colornote.sync.Timestamp;

import app.crash.ErrorInfo;

/**
 * Reads and writes the fields of a SyncRecord in its SharedPreferences, one key per field.
 */
public class SyncPrefsWriter {
    private static final String CREATED_TIME = "CREATED_TIME";
    private static final String LAST_AUTH_TIME = "LAST_AUTH_TIME";
    private static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
    private static final String LAST_SYNC_RESULT = "LAST_SYNC_RESULT";
    private static final String LAST_ERROR_TIME = "LAST_ERROR_TIME";
    private static final String LAST_CHECKOUT_TIME = "LAST_CHECKOUT_TIME";
    private static final String NOTES_COUNT = "NOTES_COUNT";
    private static final String SYNC_ERROR_TIME = "SYNC_ERROR_TIME";
    private static final String SYNC_ERROR_MESSAGE = "SYNC_ERROR_MESSAGE";
    private static final String SYNC_ERROR_CLASS = "SYNC_ERROR_CLASS";
    private static final String SYNC_ERROR_DETAIL = "SYNC_ERROR_DETAIL";

    /**
     * Returns null for a null file or an absent key, so a stored 0 still reads as a Timestamp; the
     * DEFAULT_VALUE fallback is never used, because contains was checked first.
     */
    private static Timestamp readTime(SharedPreferences pref, String key) {
        if (pref == null || !pref.contains(key)) {
            return null;
        }
        return new Timestamp(pref.getLong(key, Timestamp.DEFAULT_VALUE));
    }

    public Timestamp readCreatedTime(SharedPreferences pref) {
        return readTime(pref, CREATED_TIME);
    }

    public void writeCreatedTime(SharedPreferences.Editor editor, Timestamp timestamp) {
        editor.putLong(CREATED_TIME, timestamp.millis);
    }

    /**
     * The first record written also fixes the record's creation time.
     */
    public void writeTimestamp(SharedPreferences pref, SharedPreferences.Editor editor, Timestamp timestamp) {
        // Writes only when no creation time is stored yet, so later calls keep the first value.
        // The check reads pref, not the editor, so a value put but not yet committed is not seen.
        if (readCreatedTime(pref) == null) {
            writeCreatedTime(editor, timestamp);
        }
    }

    public void writeSyncTime(SharedPreferences.Editor editor, Timestamp timestamp) {
        // Stored under LAST_AUTH_TIME, which fillSyncRecord reads back into lastAuthTime.
        editor.putLong(LAST_AUTH_TIME, timestamp.millis);
    }

    public void writeLastSyncTime(SharedPreferences.Editor editor, Timestamp timestamp) {
        editor.putLong(LAST_SYNC_TIME, timestamp.millis);
    }

    public void writeLastSyncError(SharedPreferences.Editor editor, int resultCode) {
        // Stores the result code under LAST_SYNC_RESULT.
        editor.putInt(LAST_SYNC_RESULT, resultCode);
    }

    public void writeErrorTime(SharedPreferences.Editor editor, Timestamp timestamp) {
        editor.putLong(LAST_ERROR_TIME, timestamp.millis);
    }

    public void writeRecord(SharedPreferences.Editor editor, SyncEntry entry) {
        // The four keys are written together so that fillSyncRecord can rebuild the entry; the
        // time key alone decides whether an entry exists.
        editor.putLong(SYNC_ERROR_TIME, entry.timestamp.millis);
        editor.putString(SYNC_ERROR_MESSAGE, entry.label);
        // With no source, null strings are put; Android treats putString with null as removing the
        // key, so reading back gives null and no ErrorInfo.
        editor.putString(SYNC_ERROR_CLASS, entry.source != null ? entry.source.className : null);
        editor.putString(SYNC_ERROR_DETAIL, entry.source != null ? entry.source.message : null);
    }

    /**
     * Times and the last error come from the record's own preferences; the last checkout time and
     * the notes count from the sync preferences.
     */
    public void fillSyncRecord(SyncRecord record, SharedPreferences pref, SharedPreferences syncPref) {
        record.lastAuthTime = readTime(pref, LAST_AUTH_TIME);
        record.lastSyncTime = readTime(pref, LAST_SYNC_TIME);
        // readTime accepts a null pref, so the pref.getString calls below run only with a non-null
        // file.
        Timestamp errorTime = readTime(pref, SYNC_ERROR_TIME);
        // Without a stored error time, record.lastSyncError is left as it was, not set to null.
        if (errorTime != null) {
            String className = pref.getString(SYNC_ERROR_CLASS, null);
            // An ErrorInfo is built only when a class name is stored; a stored detail without a
            // class name is dropped.
            ErrorInfo source = className != null
                    ? new ErrorInfo(className, pref.getString(SYNC_ERROR_DETAIL, null)) : null;
            record.lastSyncError = new SyncEntry(errorTime, pref.getString(SYNC_ERROR_MESSAGE, null), source);
        }
        record.lastCheckoutTime = readTime(syncPref, LAST_CHECKOUT_TIME);
        // A null sync file gives a count of 0, and readTime has already given a null checkout
        // time.
        record.notesCount = syncPref != null ? syncPref.getInt(NOTES_COUNT, 0) : 0;
    }
}
