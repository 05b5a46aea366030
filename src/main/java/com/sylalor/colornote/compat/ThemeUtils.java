/*
 * Boolean checks that compare Build.VERSION.SDK_INT with the API level at which a platform feature
 * appears, plus a few fixed switches and one theme check. The level is that of the running device,
 * so every level check gives the same answer for the life of the process. Callers branch on these
 * results before they touch a newer API or apply a workaround.
 */
package com.sylalor.colornote.compat;

import android.content.Context;
import android.os.Build;

import com.sylalor.colornote.ThemeManager;

/**
 * Platform feature checks by API level.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Window.setStatusBarColor exists from API 21. */
    public static boolean supportsStatusBarColor() {
        // True on API 21 and above; isNavigationBarColorSupported, supportsPressedState and
        // supportsTutorial use the same threshold.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Notification channels exist from API 26. */
    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Printing through PrintManager exists from API 19. */
    public static boolean isPrintingSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The share sheet has a copy action of its own from API 29. */
    public static boolean hasBuiltInCopy() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Intent.EXTRA_EXCLUDE_COMPONENTS is honoured by the chooser from API 24. */
    public static boolean shouldExcludeFacebook() {
        // This is the same API 24 threshold as isLargeTransactionCheckEnabled,
        // supportsDensityChange, supportsContextMenuPosition and supportsPointerIcon, so on any
        // given device all five return the same value.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** AppWidgetManager.getAppWidgetOptions exists from API 16. */
    public static boolean supportsWidgetOptions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Window.setNavigationBarColor exists from API 21. */
    public static boolean isNavigationBarColorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** From API 28 the state is saved after onStop instead of before it. */
    public static boolean isSaveStateAfterStop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** From API 24 a saved state too large for the binder throws TransactionTooLargeException. */
    public static boolean isLargeTransactionCheckEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Display density can change while the app runs from API 24. */
    public static boolean supportsDensityChange() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Drawables with a pressed state list tint correctly from API 21. */
    public static boolean supportsPressedState() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** View.jumpDrawablesToCurrentState exists from API 11. */
    public static boolean supportsJumpDrawables() {
        // True from API 11, the same test as hasHoneycomb and supportsCustomSelectionMenu.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** The tutorial overlay needs API 21 (outline clipping of its target). */
    public static boolean supportsTutorial() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    /** The platform draws option menu titles in its own colours, unreadable on the dark theme. */
    public static boolean needsTitleColor(Context context) {
        // Unlike the other checks, this ignores the API level and depends only on the current
        // palette from ThemeManager: it returns true whenever that palette is not a light theme.
        return !ThemeManager.getPalette(context).isLightTheme();
    }

    /** The device-default (vendor) look for edit texts is not used. */
    public static boolean useDeviceTheme() {
        return false;
    }

    public static boolean useDeviceDefaultTheme() {
        // Delegates to useDeviceTheme, so it is false for as long as that switch returns false.
        return useDeviceTheme();
    }

    /** Forced relayout of edit texts was a workaround for old platforms only. */
    public static boolean needsForcedRelayout() {
        return false;
    }

    /** "Paste as plain text" is in the selection menu from API 23. */
    public static boolean hasPasteAsPlainText() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Text selection action modes take custom items from API 11. */
    public static boolean supportsCustomSelectionMenu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean useCustomSelectionMenu() {
        // Delegates to supportsCustomSelectionMenu, so it is true from API 11 upward.
        return supportsCustomSelectionMenu();
    }

    /** Context menus open at a given point from API 24. */
    public static boolean supportsContextMenuPosition() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Pointer icons exist from API 24. */
    public static boolean supportsPointerIcon() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasHoneycomb() {
        // Returns the same API 11 test as supportsJumpDrawables.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
