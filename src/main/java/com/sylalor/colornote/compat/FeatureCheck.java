/*
 * Fixed answers and one lookup for choices that depend on the platform. Both switches always
 * return false, and getDeviceId reads Settings.Secure.ANDROID_ID through the context's content
 * resolver.
 */
package com.sylalor.colornote.compat;

import android.content.Context;
import android.provider.Settings;

/**
 * Switches that depend on the platform.
 */
public final class FeatureCheck {
    private FeatureCheck() {
    }

    /**
     * Note intents are addressed to the app's own activities by class rather than resolved by
     * action and data.
     */
    public static boolean useImplicitIntents() {
        return false;
    }

    /** The platform's device id (Settings.Secure.ANDROID_ID); may be null. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app draws its own menu bar (SearchToolbar) rather than the platform action bar.
     */
    public static boolean isSystemActionBarStyle() {
        return false;
    }
}
