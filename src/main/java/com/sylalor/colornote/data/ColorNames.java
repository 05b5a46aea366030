/*
 * Reads and writes the user's colour names and the lock password in one private SharedPreferences
 * file, with one string key per colour plus one password key. Every call opens the file by name,
 * so no cached state has to be kept in step.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The names the user gives the nine note colours, kept in the preferences "COLOR_NAMES"; an
 * unnamed colour has the empty name. Callers pass the list category or the note's colour as the
 * first argument; one name per colour serves them all. The note lock's password is kept there too.
 */
public class ColorNames {

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences("COLOR_NAMES", Context.MODE_PRIVATE);
    }

    public static String getName(Context context, int category, int color) {
        // The category argument plays no part in the key: colour 3 reads COLOR_3 in every
        // category, and an unset key gives the empty string.
        return getPref(context).getString("COLOR_" + color, "");
    }

    public static String getColorName(Context context, int category, int color) {
        return getName(context, category, color);
    }

    public static void setName(Context context, int category, int color, String name) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getName already sees the new name.
        getPref(context).edit().putString("COLOR_" + color, name).apply();
    }

    /**
     * The master password that locks notes, kept in the same preferences; none until the first
     * lock from the list sets it.
     */
    public static boolean hasPassword(Context context) {
        return getPassword(context).length() > 0;
    }

    public static String getPassword(Context context) {
        return getPref(context).getString("PASSWORD", "");
    }

    public static void setPassword(Context context, String password) {
        getPref(context).edit().putString("PASSWORD", password).apply();
    }
}
