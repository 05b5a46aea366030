/*
 * Produces a new sync state as the current Timestamp from Timestamp.now().
 */
package com.sylalor.colornote.sync;

public class SyncStateFactory {
  public Timestamp createSyncState() {
    return Timestamp.now();
  }
}
