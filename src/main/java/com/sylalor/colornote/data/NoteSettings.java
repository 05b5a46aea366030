package com.sylalor.colornote.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * User settings, kept in the default shared preferences.
 */
public class NoteSettings {

    /**
     * Version of the stored colour numbering (bumped when colour indexes moved from 0-5 to 1-6).
     */
    private static final String DB_VERSION = "DB_VERSION";

    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getDbVersion(Context context) {
        return getIntSetting(context, DB_VERSION, 0);
    }

    public static void setDbVersion(Context context, int version) {
        getPref(context).edit().putInt(DB_VERSION, version).commit();
    }

    public static int getIntSetting(Context context, String key, int defaultValue) {
        return getPref(context).getInt(key, defaultValue);
    }

    public static long getLongSetting(Context context, String key, long defaultValue) {
        return getPref(context).getLong(key, defaultValue);
    }

    public static String getStringSetting(Context context, String key, String defaultValue) {
        return getPref(context).getString(key, defaultValue);
    }
}
