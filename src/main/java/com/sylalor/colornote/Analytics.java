/*
 * Writes usage events as info lines in the device log. Every public method reduces to record,
 * which joins the category, the action and any key=value pairs into one line.
 */
package com.sylalor.colornote;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Usage events. There is no analytics service in this build: each event is recorded in the
 * device log under the tag "ColorNote.Analytics" as "category/action key=value ...".
 * The several method names are one API.
 */
public final class Analytics {
    static final String TAG = "ColorNote.Analytics";

    private Analytics() {
    }

    public static void logEvent(Context context, String category, String action) {
        record(category, action);
    }

    public static void logEvent(Context context, String category, String action, String key, String value) {
        record(category, action, key, value);
    }

    public static void logEventWithParam(Context context, String category, String action, String key, String value) {
        record(category, action, key, value);
    }

    public static void logEventWithParams(Context context, String category, String action,
            String key1, String value1, String key2, String value2) {
        record(category, action, key1, value1, key2, value2);
    }

    public static void sendEvent(Context context, String category, String action, String key, String value) {
        record(category, action, key, value);
    }

    public static void trackEvent(Context context, String category, String action, String key, String value) {
        record(category, action, key, value);
    }

    public static void onActivityStart(Activity activity) {
        // Screen events carry the activity's simple class name, giving lines such as "SCREEN/START
        // name=NoteEditor".
        record("SCREEN", "START", "name", activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        record("SCREEN", "STOP", "name", activity.getClass().getSimpleName());
    }

    private static void record(String category, String action, String... params) {
        StringBuilder sb = new StringBuilder();
        sb.append(category).append('/').append(action);
        // Params are read as key/value pairs, and an odd trailing key is dropped: ("a","1","b")
        // logs " a=1" only. A null key or value appears as "null".
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append(' ').append(params[i]).append('=').append(params[i + 1]);
        }
        Log.i(TAG, sb.toString());
    }
}
