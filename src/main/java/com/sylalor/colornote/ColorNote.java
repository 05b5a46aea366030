/*
 * Logs app messages at info, debug, warn or error level under one tag.
 */
package com.sylalor.colornote;

import android.util.Log;

/**
 * The app-wide logger: every line goes to the device log under the tag "ColorNote".
 */
public final class ColorNote {
    static final String TAG = "ColorNote";

    private ColorNote() {
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /** Lifecycle records of services and jobs. */
    public static void logRecord(String msg) {
        // The prefix sets record lines apart from ordinary ones; a null message becomes "[record]
        // null".
        Log.i(TAG, "[record] " + msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
