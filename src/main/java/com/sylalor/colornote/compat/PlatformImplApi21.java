/*
 * Adds cookie clearing with a result callback, and system bar coloring, on top of the API 19
 * behavior.
 */
package com.sylalor.colornote.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.AndroidRuntimeException;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlatformImplApi21 extends PlatformImplApi19 {

    @Override
    public void removeCookies(ValueCallback<Boolean> callback) {
        try {
            CookieManager.getInstance().removeAllCookies(callback);
        } catch (AndroidRuntimeException | IllegalArgumentException unused) {
            // If removeAllCookies throws, the callback still gets one answer, false, so anyone
            // waiting on it is not left hanging.
            if (callback != null) {
                callback.onReceiveValue(false);
            }
        }
    }

    @Override
    public void setStatusBarColor(Window window, int color) {
        // Without this flag the window does not draw the status bar background, and the color set
        // next would not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    @Override
    public void setNavigationBarColor(Window window, int color) {
        window.setNavigationBarColor(color);
    }

}
