/*
 * Logs failed checks at error level under one tag, and never throws. Each call creates a Throwable
 * at the point of the check, so the log shows the stack of whoever called. check and assertTrue
 * run the same test.
 */
package com.sylalor.colornote.util.debug;

import android.util.Log;

/**
 * Debug checks: a failed check or an unreachable branch is logged with the caller's stack; the
 * program goes on.
 */
public final class DebugLog {
    private static final String TAG = "ColorNote.Debug";

    private DebugLog() {
    }

    public static void e(String msg) {
        // The Throwable is never thrown; it exists only so that Log.e prints the call stack.
        Log.e(TAG, msg, new Throwable(msg));
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            e("assertion failed");
        }
    }

    public static void check(boolean condition) {
        assertTrue(condition);
    }
}
