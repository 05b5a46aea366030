package com.sylalor.colornote.sync;

/**
 * Notified with the SyncService instance.
 */
public interface SyncServiceListener {
    void onSyncService(SyncService service);
}
