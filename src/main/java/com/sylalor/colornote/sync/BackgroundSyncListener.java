/*
 * Sync job callbacks for runs with no user interface. Only an AuthRequired error triggers action:
 * it relaunches SyncService with the restartOnAuth flag given at construction. Other failures are
 * only logged, and the remaining callbacks do nothing.
 */
package com.sylalor.colornote.sync;

import android.content.Context;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;

public class BackgroundSyncListener implements SyncJobListener {
  private final boolean restartOnAuth;
  public Context context;

  public BackgroundSyncListener(Context context, boolean restartOnAuth) {
    this.context = context;
    this.restartOnAuth = restartOnAuth;
  }

  @Override
  public void onStarted() {}

  @Override
  public void onSucceeded(Object data) {}

  @Override
  public void onError(AuthRequired e) {
    SyncService.launchIntent(context, restartOnAuth, "BackgroundSyncListener");
  }

  @Override
  public void onError(UnsupportedClientVersion e) {
    // Do nothing
  }

  @Override
  public void onFailed(Exception e) {
    // Logs only the exception message; getMessage can return null, in which case the line ends in
    // "null".
    ColorNote.log("sync background error : " + e.getMessage());
  }

  @Override
  public void onFinished() {
  }
}
