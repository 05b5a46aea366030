/*
 * Callback that receives the SyncService once it is connected.
 */
package com.sylalor.colornote.sync;

public interface SyncServiceListener {
    void onServiceConnected(SyncService service);
}
