/*
 * Declares the notification and data-change callbacks that sync code calls.
 * AndroidProgressNotifier is one implementation.
 */
package com.sylalor.colornote.sync;

import android.app.Notification;
import android.content.Intent;

public interface ProgressNotifier {
  void notifyProgress(int i, int j);

  int getNotificationId();

  void notifyNotification(Notification notification);

  Notification createNotification(Intent intent);

  Notification buildNotification(int i, int j);

  void notifyDataChanged();
}
