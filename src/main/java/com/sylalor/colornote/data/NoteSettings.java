/*
 * Static accessors over the app's default SharedPreferences; every method fetches the preferences
 * afresh through getPref, so nothing is cached and any Context reaches the same store. Settings
 * chosen from lists on the settings screen (density, text size, widget alpha) are stored as text
 * and parsed to int here. The colour, database version, sort keys and display mode are stored as
 * ints. The database version and clearAll are written with commit, which blocks until written, and
 * the sort key and display mode with apply.
 */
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

    /**
     * Every accessor goes through this, so all keys share the package's one default preferences
     * file.
     */
    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns 0 when the key has never been written.
     */
    public static int getDbVersion(Context context) {
        return getIntSetting(context, DB_VERSION, 0);
    }

    /**
     * Uses commit, so the version is on disk before this returns.
     */
    public static void setDbVersion(Context context, int version) {
        getPref(context).edit().putInt(DB_VERSION, version).commit();
    }

    /**
     * Keys of the settings screen (res/xml/preferences.xml); list choices are stored as text.
     */
    public static final String THEME = "PREF_THEME";
    public static final String DEFAULT_COLOR = "PREF_DEFAULT_COLOR";
    public static final String AUTO_BACKUP = "PREF_AUTO_BACKUP";
    public static final String LIST_ITEM_DENSITY = "PREF_LIST_ITEM_DENSITY";
    public static final String TEXT_SIZE = "PREF_TEXT_SIZE";
    public static final String DRAG_SORT = "PREF_DRAG_SORT";
    public static final String SHOW_UNCHECKED_COUNT = "PREF_SHOW_UNCHECKED_COUNT";
    public static final String WIDGET_ALPHA = "PREF_WIDGET_ALPHA";

    public static String getThemeKey(Context context) {
        // Theme key used until the user picks one.
        return getPref(context).getString(THEME, "COLORTABLE/DEFAULT");
    }

    /** The folder new notes go to when none is chosen: the main notes list (0). */
    public static int getDefaultFolder(Context context) {
        return getIntSetting(context, "PREF_DEFAULT_FOLDER", 0);
    }

    /**
     * Colour index that new notes get, as ColorPreference stores it.
     */
    public static int getDefaultColor(Context context) {
        // Stored as an int, not as text like the list choices; 3 is returned until a colour is
        // saved.
        return getPref(context).getInt(DEFAULT_COLOR, 3);
    }

    public static boolean isAutoBackupEnabled(Context context) {
        return getPref(context).getBoolean(AUTO_BACKUP, true);
    }

    public static int getListItemDensity(Context context) {
        // The stored text must be a decimal integer, or parseInt throws NumberFormatException;
        // with nothing stored, "0" gives 0.
        return Integer.parseInt(getPref(context).getString(LIST_ITEM_DENSITY, "0"));
    }

    public static int getTextSizeMode(Context context) {
        return Integer.parseInt(getPref(context).getString(TEXT_SIZE, "0"));
    }

    /** Size in sp of the text of checklist items: 16, or 14 with the small text size (mode 1). */
    public static int getItemTextSize(Context context) {
        // Any mode other than 1 gives 16: mode 0 gives 16 and mode 1 gives 14.
        return getTextSizeMode(context) == 1 ? 14 : 16;
    }

    public static boolean isDragSortEnabled(Context context) {
        return getPref(context).getBoolean(DRAG_SORT, true);
    }

    public static boolean isShowUncheckedCount(Context context) {
        return getPref(context).getBoolean(SHOW_UNCHECKED_COUNT, true);
    }

    public static int getWidgetAlpha(Context context) {
        // With nothing stored, "255" parses to 255; any stored text must also be a decimal
        // integer.
        return Integer.parseInt(getPref(context).getString(WIDGET_ALPHA, "255"));
    }

    /**
     * Generic int read; a key stored with another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static int getIntSetting(Context context, String key, int defaultValue) {
        return getPref(context).getInt(key, defaultValue);
    }

    public static long getLongSetting(Context context, String key, long defaultValue) {
        return getPref(context).getLong(key, defaultValue);
    }

    public static String getStringSetting(Context context, String key, String defaultValue) {
        return getPref(context).getString(key, defaultValue);
    }

    /** Sort key of the notes list, kept per category (notes, archive): 1 modified by default. */
    public static int getSortKey(Context context, int category) {
        // The key is built per category, so category 2 reads "PREF_SORT_KEY_2"; a category never
        // saved gets 1.
        return getPref(context).getInt("PREF_SORT_KEY_" + category, 1);
    }

    public static void saveSortKey(Context context, int category, int sortKey) {
        // apply makes the value visible to readers at once but may write it to disk later.
        getPref(context).edit().putInt("PREF_SORT_KEY_" + category, sortKey).apply();
    }

    /** Display mode of the notes list: 1 list, 2 grid, 3 details, 4 large grid. */
    public static int getDisplayMode(Context context) {
        // Returns 1, the list mode, until a mode is saved.
        return getPref(context).getInt("PREF_DISPLAY_MODE", 1);
    }

    public static void saveDisplayMode(Context context, int mode) {
        getPref(context).edit().putInt("PREF_DISPLAY_MODE", mode).apply();
    }

    /** Returns every setting to its default. */
    public static void clearAll(Context context) {
        // Removes every key of the default file, DB_VERSION included, so getDbVersion reads 0
        // afterwards; commit makes this synchronous.
        getPref(context).edit().clear().commit();
    }
}
