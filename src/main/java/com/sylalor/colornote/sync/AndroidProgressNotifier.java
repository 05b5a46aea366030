/*
 * Bridges sync progress to Android notifications and content observers, fetching
 * NotificationHelper from the context on every call to build and show notifications. Progress
 * notifications are shown under the same id that getNotificationId returns, so callers can refer
 * to that one notification. Notifications passed to notifyNotification, such as the
 * connection-expired one from createNotification, use a separate id. notifyDataChanged tells
 * observers of the notes content URI that the data changed.
 */
package com.sylalor.colornote.sync;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.util.NotificationHelper;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class AndroidProgressNotifier implements ProgressNotifier {
  private final Context context;

  public AndroidProgressNotifier(Context context) {
    this.context = context;
  }

  @Override
  public void notifyProgress(int progressCurrent, int progressMax) {
    // Any RuntimeException from building or showing the notification is caught here and sent as a
    // warning report, so it never leaves notifyProgress.
    try {
      NotificationHelper.getInstance(context).showNotification(
          20,
          buildNotification(progressCurrent, progressMax));
    } catch (RuntimeException e) {
      final ReportBuilder report = Reporter.getInstance(context)
          .newBuilder();
      report.warning("SyncJobProgressNotifier.notifyProgress()");
      report.setThrowable(e);
      report.send();
    }
  }

  @Override
  public void notifyNotification(Notification notification) {
    NotificationHelper.getInstance(context).showNotification(21, notification);
  }

  @Override
  public Notification createNotification(Intent intent) {
    return NotificationHelper.getInstance(context).buildConnectionExpiredNotification(intent);
  }

  @Override
  public Notification buildNotification(int progressCurrent, int progressMax) {
    // The helper takes the maximum first and the current value second, the reverse of this
    // method's parameters.
    return NotificationHelper.getInstance(context).buildSyncNotification(progressMax, progressCurrent);
  }

  @Override
  public void notifyDataChanged() {
    context.getContentResolver().notifyChange(NoteColumns.NoteColumnsKeys.CONTENT_URI, null);
  }

  @Override
  public int getNotificationId() {
    return 20;
  }
}
