/*
 * Builds the browser intent that opens the auth page, preferring Chrome's Custom Tabs. The
 * constructor picks Chrome only if it is installed, and binds its Custom Tabs service only if that
 * service resolves. The connection callback warms up the browser and stores the client, which
 * newIntentBuilder uses to open a session. buildAuthIntent then fills in the intent, and
 * unbindCustomTabsService releases the binding made on the same stored context.
 */
package com.sylalor.colornote.oauth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.sylalor.colornote.ColorNote;

public class CustomTabsHelper {
    private String browserPackage;

    private Context context;

    private CustomTabsClient client;

    private CustomTabsServiceConnection connection;

    CustomTabsHelper(Context context) {
        this.context = context;
        // When Chrome is missing, browserPackage stays null, no service is bound, and the built
        // intent gets no package, so any browser can handle it.
        if (isPackageInstalled(context, "com.android.chrome")) {
            this.browserPackage = "com.android.chrome";
        }
        if ("com.android.chrome".equals(this.browserPackage) &&
                hasCustomTabsService(context.getPackageManager(), this.browserPackage))
            this.connection = bindCustomTabsService();
    }

    private CustomTabsServiceConnection bindCustomTabsService() {
        CustomTabsServiceConnection bcit = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(
                    ComponentName componentName, CustomTabsClient customTabsClient) {
                ColorNote.log("CustomTabsService is connected");
                // Warming up is a request to the browser to start loading ahead of the first tab;
                // 0 passes no flags.
                customTabsClient.warmup(0L);
                CustomTabsHelper.this.client = customTabsClient;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                ColorNote.log("CustomTabsService is disconnected");
                CustomTabsHelper.this.client = null;
            }
        };
        // A failed bind returns null, so unbindCustomTabsService later does nothing.
        if (!CustomTabsClient.bindCustomTabsService(this.context, this.browserPackage, bcit)) {
            ColorNote.log("Unable to bind custom tabs service");
            bcit = null;
        }
        return bcit;
    }

    private CustomTabsIntent.Builder newIntentBuilder() {
        CustomTabsSession session = null;
        // The client is null until the service connects or after it disconnects, and the builder
        // then works without a session.
        if (this.client != null)
            session = this.client.newSession(null);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        return builder;
    }

    private boolean hasCustomTabsService(PackageManager pm, String browserPackage) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage(browserPackage);
        return pm.resolveService(serviceIntent, 0) != null;
    }

    private boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Intent buildAuthIntent(Uri uri) {
        CustomTabsIntent.Builder builder = newIntentBuilder();

        Intent intent = builder.build().intent;
        intent.setData(uri);
        // The session may already have set the browser package; the chosen browser fills it in
        // only when nothing is set.
        if (TextUtils.isEmpty(intent.getPackage()))
            intent.setPackage(this.browserPackage);
        ColorNote.log("Using " + intent.getPackage() + " as browser for auth");

        // 0 is CustomTabsIntent.NO_TITLE, which hides the page title in the toolbar.
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
        intent.putExtra("com.android.browser.application_id", this.context.getPackageName());
        // Names this app's KeepAliveService so the browser can bind to it and keep this app's
        // process alive while the tab is open.
        intent.putExtra("android.support.customtabs.extra.KEEP_ALIVE", new Intent()
                .setClassName(this.context.getPackageName(),
                        KeepAliveService.class.getCanonicalName()));
        return intent;
    }

    public void unbindCustomTabsService() {
        // This makes the call a no-op when nothing was bound. Clearing both fields below also
        // makes repeat calls no-ops.
        if (this.connection == null)
            return;
        this.context.unbindService(this.connection);
        this.client = null;
        this.connection = null;
        ColorNote.log("CustomTabsService is disconnected");
    }
}
