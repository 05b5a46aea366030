/*
 * Routes platform-dependent calls through one implementation object chosen from the running SDK
 * level when the class is first loaded. The static methods only forward to that object, except
 * applyStatusBarColor, which first resolves the theme's status bar color and then calls
 * setStatusBarColor. The implementations form a chain (Base, Api19, Api21, Api23, Api24, Api26),
 * each extending the previous one, so a device gets the newest override available for its level
 * and falls back to older behavior for everything else. PlatformImpl is the contract all of them
 * fulfil.
 */
package com.sylalor.colornote.compat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.colornote.util.NotificationHelper;

import java.io.File;

public class PlatformCompat {
    /**
     * The one implementation shared by every static method. It is assigned in the static
     * initializer below, and it is package-visible and not final.
     */
    static PlatformImpl impl;

    static {
        // The checks run from highest level down, so the first match wins. For example, SDK 25
        // fails the 26 check and gets PlatformImplApi24.
        if (Build.VERSION.SDK_INT >= 26) impl = new PlatformImplApi26();
        else if (Build.VERSION.SDK_INT >= 24) impl = new PlatformImplApi24();
        else if (Build.VERSION.SDK_INT >= 23) impl = new PlatformImplApi23();
        else if (Build.VERSION.SDK_INT >= 21) impl = new PlatformImplApi21();
        else if (Build.VERSION.SDK_INT >= 19) impl = new PlatformImplApi19();
        else impl = new PlatformImplBase();
    }

    public static Bitmap createBitmap(DisplayMetrics metrics, int width, int height,
                                      Bitmap.Config config) {
        return impl.createBitmap(metrics, width, height, config);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return impl.getExternalFilesDirs(context, type);
    }

    public static void syncNotificationChannels(
        Context context,
        NotificationHelper.ChannelConfig[] channelConfigs
    ) {
        impl.syncNotificationChannels(context, channelConfigs);
    }

    public static void applyStatusBarColor(Window window) {
        // Returns without touching the window when ThemeUtils reports no status bar color support,
        // so the attribute is never resolved in that case.
        if (!ThemeUtils.supportsStatusBarColor()) {
            return;
        }

        Context context = window.getContext();
        int statusBarColor =
            DialogFactory.resolveColorAttr(context, android.R.attr.statusBarColor);

        setStatusBarColor(window, statusBarColor);
    }

    public static void removeCookies(ValueCallback<Boolean> callback) {
        impl.removeCookies(callback);
    }

    public static boolean requestPinAppWidget(AppWidgetManager appWidgetManager,
                                              ComponentName provider, Bundle extras,
                                              PendingIntent successCallback) {
        return impl.requestPinAppWidget(appWidgetManager, provider, extras, successCallback);
    }

    public static void setNavigationBarColor(Window window, int color) {
        impl.setNavigationBarColor(window, color);
    }

    public static void setStatusBarColor(Window window, int color) {
        impl.setStatusBarColor(window, color);
    }

    /**
     * Forwards to startService, which is the foreground variant only in PlatformImplApi26; older
     * levels fall back to a plain startService.
     */
    public static ComponentName startForegroundService(Context context, Intent service) {
        return impl.startService(context, service);
    }

    interface PlatformImpl {
        @Nullable
        File[] getExternalFilesDirs(Context context, String type);

        @NonNull
        Bitmap createBitmap(@NonNull DisplayMetrics displayMetrics, int width, int height,
                            @NonNull Bitmap.Config config);

        void removeCookies(ValueCallback<Boolean> callback);

        boolean requestPinAppWidget(AppWidgetManager appWidgetManager, ComponentName provider,
                                    Bundle extras, PendingIntent successCallback);

        void syncNotificationChannels(
            Context context,
            NotificationHelper.ChannelConfig[] channelConfigs
        );

        void setNavigationBarColor(Window window, int color);

        void setStatusBarColor(Window window, int color);

        ComponentName startService(Context context, Intent service);
    }
}
