/*
 * Stores a single long, BACKUP_TIME, in the app's default shared preferences and writes it with
 * commit. It reads as 0 until it is set, and AuthStorage.getLastModifiedTime reads it through
 * getBackupTime.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Backup bookkeeping in the settings store.
 */
public class BackupSettings {

    private static final String BACKUP_TIME = "BACKUP_TIME";

    /**
     * Time of the last change that a backup should pick up.
     */
    public static void setBackupTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(BACKUP_TIME, time).commit();
    }

    public static long getBackupTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(BACKUP_TIME, 0L);
    }
}
