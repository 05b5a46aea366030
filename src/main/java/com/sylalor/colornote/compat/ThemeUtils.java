package com.sylalor.colornote.compat;

import android.os.Build;

/**
 * Platform feature checks by API level.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Window.setStatusBarColor exists from API 21. */
    public static boolean supportsStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Notification channels exist from API 26. */
    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
