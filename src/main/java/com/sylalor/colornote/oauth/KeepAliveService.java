/*
 * Runs as a foreground service with the authenticating notification, whose tap brings SyncActivity
 * back to the front. Binding returns one shared binder that carries no methods of its own.
 */
package com.sylalor.colornote.oauth;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.util.NotificationHelper;

public class KeepAliveService extends Service {
    private static final Binder keepAliveBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return keepAliveBinder;
    }

    private Notification createNotification() {
        Intent originalIntent = new Intent(this, SyncActivity.class);
        // These flags reuse a running SyncActivity and clear activities above it, instead of
        // stacking a new one.
        originalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        originalIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        originalIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return NotificationHelper.getInstance(this).buildAuthenticatingNotification(originalIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered on every start, before any early stop, with notification id 22. A
        // null intent makes the service stop right after, and START_NOT_STICKY keeps the system
        // from restarting it on its own.
        this.startForeground(22, createNotification());

        if (intent == null) {
            this.stopSelf();
        }

        return START_NOT_STICKY;
    }
}
