/*
 * Lowest-level fallback, used below API 19 and inherited by every newer implementation for methods
 * they don't override. Most operations are no-ops or return a neutral value, such as null dirs,
 * false for widget pinning, or a bitmap without metrics. Cookies are cleared with the synchronous
 * call, and services are started with plain startService.
 */
package com.sylalor.colornote.compat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylalor.colornote.util.NotificationHelper;

import java.io.File;

public class PlatformImplBase implements PlatformCompat.PlatformImpl {

    @Override
    public void removeCookies(ValueCallback<Boolean> callback) {
        try {
            CookieManager.getInstance().removeAllCookie();
        } catch (AndroidRuntimeException unused) {
            // Ignored
        }
        // The callback always gets true here, whether or not removeAllCookie threw.
        if (callback != null) {
            callback.onReceiveValue(true);
        }
    }

    @Override
    @Nullable
    public File[] getExternalFilesDirs(Context context, String type) {
        // Callers must handle null, since no directory list is produced at this level.
        return null;
    }

    @NonNull
    @Override
    public Bitmap createBitmap(@NonNull DisplayMetrics displayMetrics, int width, int height,
                               @NonNull Bitmap.Config config) {
        // The metrics are ignored, so the bitmap does not get a density from them.
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public boolean requestPinAppWidget(AppWidgetManager appWidgetManager,
                                       ComponentName provider, Bundle extras,
                                       PendingIntent successCallback) {
        return false;
    }

    @Override
    public void syncNotificationChannels(
        Context context,
        NotificationHelper.ChannelConfig[] channelConfigs
    ) {
    }

    @Override
    public void setNavigationBarColor(Window window, int color) {

    }

    @Override
    public void setStatusBarColor(Window window, int color) {

    }

    @Override
    public ComponentName startService(Context context, Intent service) {
        return context.startService(service);
    }
}
