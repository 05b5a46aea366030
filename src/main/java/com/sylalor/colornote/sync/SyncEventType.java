/*
 * Event kinds a listener can register for; EventRegistry keeps one listener table per constant.
 */
package com.sylalor.colornote.sync;

public enum SyncEventType {
  Nothing,
  AccountChanged,
  SyncJobEnd,
  SyncJobProgress,
  SyncSessionCompleted,
  OnSyncRenewalProcessCompleted,
  Disconnected,
  DatabaseChanged
}
