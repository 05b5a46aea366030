/*
 * Reads and writes one private SharedPreferences file, which is opened anew on every call, for the
 * sign-in token, the in-progress sync log and state, and the daily and backup times. Every write
 * uses commit, which stores the value before the method returns. Two getters take their values
 * from elsewhere: getLastModifiedTime from BackupSettings, and the sync-time and error checks from
 * the component's SyncRecordControl. Both of those go through loadSyncRecord, which turns an
 * IOException into "no record".
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.sync.ObjectListHolder;
import com.sylalor.colornote.sync.SyncEntry;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.SyncLogMapper;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.json.JsonCodec;

import java.io.IOException;
import java.util.Map;

/**
 * Sign-in and sync bookkeeping kept in its own preferences: the browser sign-in master token,
 * the log and state of the sync in progress, and the daily sync time. The sync history itself
 * (last sync, last error) lives in the component's SyncRecordControl.
 */
public class AuthStorage {
    private static final String PREFS = "AUTH_STORAGE";
    private static final String MASTER_TOKEN = "MASTER_TOKEN";
    private static final String SYNC_LOG = "SYNC_LOG";
    private static final String SYNC_STATE = "SYNC_STATE";
    private static final String LAST_DAILY_SYNC = "LAST_DAILY_SYNC";
    private static final String LAST_LOCAL_BACKUP = "LAST_LOCAL_BACKUP";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void clear(Context context) {
        // Clears every key in this preferences file, including the token, the sync log and the
        // sync state. It does not touch BackupSettings or the component's sync record.
        prefs(context).edit().clear().commit();
    }

    public static String getMasterToken(Context context) {
        return prefs(context).getString(MASTER_TOKEN, null);
    }

    public static void setMasterToken(Context context, String token) {
        prefs(context).edit().putString(MASTER_TOKEN, token).commit();
    }

    public static void clearMasterToken(Context context) {
        prefs(context).edit().remove(MASTER_TOKEN).commit();
    }

    public static boolean hasSyncLog(Context context) {
        return prefs(context).contains(SYNC_LOG);
    }

    /** The log a sync left behind; null when it cannot be read. */
    @SuppressWarnings("unchecked")
    public static ObjectListHolder readSyncLog(Context context) {
        String text = prefs(context).getString(SYNC_LOG, null);
        if (text == null) {
            return null;
        }
        try {
            // Decodes the JSON text, casts it to a map and hands it to SyncLogMapper. If the
            // stored text is not a JSON object, the cast throws ClassCastException, and it becomes
            // null like a SyncException2 does.
            return SyncLogMapper.INSTANCE.decode((Map<String, Object>) new JsonCodec(true).decode(text));
        } catch (SyncException2 | ClassCastException e) {
            return null;
        }
    }

    public static void writeSyncLog(Context context, ObjectListHolder log) {
        // Encodes with the same mapper and codec flag that readSyncLog uses, so a log written here
        // can be read back there.
        String text = new JsonCodec(true).encode(SyncLogMapper.INSTANCE.encode(log));
        prefs(context).edit().putString(SYNC_LOG, text).commit();
    }

    public static void clearSyncLog(Context context) {
        prefs(context).edit().remove(SYNC_LOG).commit();
    }

    /** 1 while a sync runs, 2 once it closed. */
    public static void setSyncState(Context context, int state) {
        prefs(context).edit().putInt(SYNC_STATE, state).commit();
    }

    public static void clearSyncState(Context context) {
        prefs(context).edit().remove(SYNC_STATE).commit();
    }

    public static boolean isLastSyncNotCompleted(Context context) {
        // An absent key reads as 0, so only state 1 counts as not completed: after setSyncState(2)
        // or clearSyncState, this returns false.
        return prefs(context).getInt(SYNC_STATE, 0) == 1;
    }

    public static long getLastDailySyncTime(Context context) {
        return prefs(context).getLong(LAST_DAILY_SYNC, 0L);
    }

    public static void setLastDailySync(Context context, long time) {
        prefs(context).edit().putLong(LAST_DAILY_SYNC, time).commit();
    }

    public static long getLastLocalBackupTime(Context context) {
        return prefs(context).getLong(LAST_LOCAL_BACKUP, 0L);
    }

    /** Set by BackupPaths.performLocalBackup. */
    public static void setLastLocalBackupTime(Context context, long time) {
        prefs(context).edit().putLong(LAST_LOCAL_BACKUP, time).commit();
    }

    /** The time of the last change of the notes (the one a backup should pick up). */
    public static long getLastModifiedTime(Context context) {
        // Reads BACKUP_TIME from the default preferences through BackupSettings, not from this
        // store.
        return BackupSettings.getBackupTime(context);
    }

    public static long getLastDataChangedTime(Context context) {
        return getLastModifiedTime(context);
    }

    /** The time of the last successful sync, 0 when there was none. */
    public static long getLastSyncTime(Context context) {
        SyncRecord record = loadSyncRecord(context);
        Timestamp time = record != null ? record.getLastSyncTime() : null;
        // Returns 0 both when the record cannot be loaded and when it holds no sync time.
        return time != null ? time.millis : 0L;
    }

    /** Keeps the failure with the user's text for it as the last sync error. */
    public static void recordSyncError(Context context, long time, Exception e) {
        // The exception and the message from ErrorMessages are handed to the component's
        // SyncRecordControl, which keeps the record outside this store.
        ComponentRegistry.instance.getComponent(context).getSyncRecordControl()
                .addSyncRecord(e, ErrorMessages.getMessage(context, e));
    }

    /** The last sync failed: its error came after the last successful sync. */
    public static boolean shouldShowMessage(Context context) {
        SyncRecord record = loadSyncRecord(context);
        if (record == null) {
            return false;
        }
        SyncEntry error = record.getLastSyncError();
        Timestamp synced = record.getLastSyncTime();
        // With an error at 2000 ms and a last sync at 1000 ms this returns true. With a last sync
        // at 3000 ms it returns false, and equal times also give false. With no sync ever
        // recorded, any stored error gives true.
        return error != null && (synced == null || error.timestamp.millis > synced.millis);
    }

    private static SyncRecord loadSyncRecord(Context context) {
        try {
            // An IOException becomes null, so getLastSyncTime returns 0 and shouldShowMessage
            // returns false instead of throwing.
            return ComponentRegistry.instance.getComponent(context).getSyncRecordControl().loadSyncRecord();
        } catch (IOException e) {
            return null;
        }
    }
}
