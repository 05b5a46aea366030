/*
 * Holds, in final fields set once by the constructor, a notification, its integer id, a Runnable
 * action and a SyncCallback listener.
 */
package com.sylalor.colornote.sync;

import android.app.Notification;

import java.util.UUID;

class PendingNotification {
    final int id;
    final Notification notification;
    final Runnable action;
    final SyncCallback listener;

    PendingNotification(UUID pendingId,
                               int id,
                               Notification notification,
                               Runnable action,
                               SyncCallback listener) {

        this.id = id;
        this.notification = notification;
        this.action = action;
        this.listener = listener;
    }
}
