/*
 * Stores small app-internal values (install time, wipe-out mark, alarm schedule and id, counters,
 * last processed note id) in a private SharedPreferences file through static getters and setters.
 * Every read goes through one of the get*Pref helpers, which use the internal file when it holds
 * the key and otherwise fall back to NoteSettings, so values kept there stay readable. Writes go
 * only to the internal file and are committed synchronously, so once a key is written, its
 * internal value wins over any settings value.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.content.SharedPreferences;

public class InternalPrefs {

    /**
     * File name shared by every read and write; changing it hides all values stored under the old
     * name.
     */
    private static final String PREF_NAME = "INTERNAL_PREF";

    private final static String TIME_ALARM_SCHEDULE = "TIME_ALARM_SCHEDULE";
    private final static String TIME_ALARM_ID = "TIME_ALARM_ID";
    private final static String DAILY_UPDATE_SCHEDULE = "DAILY_UPDATE_SCHEDULE";
    private final static String APP_INSTALL_TIME_MILLIS = "APP_INSTALL_TIME_MILLIS"; // long 앱 설치시간, 절대 변해선 안됨.
    private final static String WIPE_OUT_MARK = "WIPE_OUT_MARK"; // int 0: not wiped out - 1 wiped out.
    private final static String STORAGE_PERMISSION_RESULT = "STORAGE_PERMISSION_RESULT";
    private static final String APPACTION_LAST_PROCESSED_TEXT_NOTE_ID = "APPACTION_LAST_PROCESSED_TEXT_NOTE_ID"; // long 노트 id
    private static final String PREF_TITLE_NOTI_NUMBER = "PREF_TITLE_NOTI_NUMBER";

    private static final String ADD_NEW_CLICKED = "ADD_NEW_CLICKED";
    private static final String DTAP_EDIT_COUNT = "DTAP_EDIT_COUNT";
    private static final String LOGO_EXTRA_TEXT = "LOGO_EXTRA_TEXT";

    public static int getTitleNotiNumber(final Context context) {
        return getIntPref(context, PREF_TITLE_NOTI_NUMBER, 0);
    }

    public static void setTitleNotiNumber(final Context context, final int title) {
        putIntPref(context, PREF_TITLE_NOTI_NUMBER, title);
    }

    public static long getAppInstallTime(Context context) {
        return getLongPref(context, APP_INSTALL_TIME_MILLIS, 0);
    }

    /**
     * Returns true only when the stored time reads as 0, which also covers a zero or absent value
     * in the settings fallback; a non-zero install time is never overwritten, so later calls
     * return false.
     */
    public static boolean setAppInstallTimeIfNotSet(Context context) {
        long now = System.currentTimeMillis();
        long t = getAppInstallTime(context);
        if (t == 0) {
            putLongPref(context, APP_INSTALL_TIME_MILLIS, now);
            return true;
        }
        return false;
    }

    /**
     * Only the value 1 counts as wiped out; any other stored int reads as not wiped out.
     */
    public static boolean isWipedOut(Context context) {
        return getIntPref(context, WIPE_OUT_MARK, 0) == 1;
    }

    public static void setWipeOutMark(Context context) {
        putIntPref(context, WIPE_OUT_MARK, 1);
    }

    public static void clearWipeOutMark(Context context) {
        // Writes 0 only when the mark is currently 1, avoiding a commit when there is nothing to
        // clear.
        if (isWipedOut(context)) {
            putIntPref(context, WIPE_OUT_MARK, 0);
        }
    }

    /**
     * Unlike the wipe-out mark, any non-zero value counts as clicked.
     */
    public static boolean isAddNewClicked(Context context) {
        return getIntPref(context, ADD_NEW_CLICKED, 0) != 0;
    }

    public static void setAddNewClicked(Context context) {
        putIntPref(context, ADD_NEW_CLICKED, 1);
    }

    public static void setAppActionLastTextNoteId(Context context, long value) {
        putLongPref(context, APPACTION_LAST_PROCESSED_TEXT_NOTE_ID, value);
    }

    public static long getAppActionLastTextNoteId(Context context) {
        return getLongPref(context, APPACTION_LAST_PROCESSED_TEXT_NOTE_ID, 0);
    }

    public static long getTimeAlarmSchedule(Context context) {
        return getLongPref(context, TIME_ALARM_SCHEDULE, 0);
    }

    public static void setTimeAlarmSchedule(Context context, long scheduleTimeMills) {
        putLongPref(context, TIME_ALARM_SCHEDULE, scheduleTimeMills);
    }

    /**
     * Removes all three alarm keys in one commit; afterwards the getters no longer find them
     * internally and return whatever NoteSettings holds for the same keys, or 0.
     */
    public static void clearAlarmSchedule(Context context) {
        SharedPreferences pref = getPref(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(TIME_ALARM_SCHEDULE);
        editor.remove(DAILY_UPDATE_SCHEDULE);
        editor.remove(TIME_ALARM_ID);
        editor.commit();
    }

    public static long getTimeAlarmId(Context context) {
        return getLongPref(context, TIME_ALARM_ID, 0);
    }

    public static void setTimeAlarmId(Context context, long val) {
        putLongPref(context, TIME_ALARM_ID, val);
    }

    public static long getDailyUpdateSchedule(Context context) {
        return getLongPref(context, DAILY_UPDATE_SCHEDULE, 0);
    }

    public static void setDailyUpdateSchedule(Context context, long scheduleTimeMills) {
        putLongPref(context, DAILY_UPDATE_SCHEDULE, scheduleTimeMills);
    }

    public static int getStoragePermissionResult(Context context) {
        return getIntPref(context, STORAGE_PERMISSION_RESULT, 0);
    }

    public static void setStoragePermissionResult(Context context, int value) {
        putIntPref(context, STORAGE_PERMISSION_RESULT, value);
    }

    /**
     * Read-increment-write of the stored count, e.g. a stored 4 becomes 5; a count found only in
     * the settings fallback is written into the internal file plus one.
     */
    public static void increaseDtapEditCount(Context context) {
        int cnt = getDtapEditCount(context);
        cnt++;
        putIntPref(context, DTAP_EDIT_COUNT, cnt);
    }

    public static int getDtapEditCount(Context context) {
        return getIntPref(context, DTAP_EDIT_COUNT, 0);
    }

    /**
     * Returns null when neither the internal file nor NoteSettings holds the key.
     */
    public static String getLogoExtraText(Context context) {
        return getStringPref(context, LOGO_EXTRA_TEXT, null);
    }

    // Falls back to the settings store when the key is not in the internal preferences yet
    public static int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences pref = getPref(context);
        // contains is checked rather than comparing with the default, so a stored value equal to
        // the default still wins over the settings store.
        if (pref.contains(key)) {
            return pref.getInt(key, defaultValue);
        }
        return NoteSettings.getIntSetting(context, key, defaultValue);
    }

    public static long getLongPref(Context context, String key, long defaultValue) {
        SharedPreferences pref = getPref(context);
        if (pref.contains(key)) {
            return pref.getLong(key, defaultValue);
        }
        return NoteSettings.getLongSetting(context, key, defaultValue);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        SharedPreferences pref = getPref(context);
        if (pref.contains(key)) {
            return pref.getString(key, defaultValue);
        }
        return NoteSettings.getStringSetting(context, key, defaultValue);
    }

    /**
     * Uses commit, which writes synchronously on the calling thread before returning.
     */
    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences pref = getPref(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences pref = getPref(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
