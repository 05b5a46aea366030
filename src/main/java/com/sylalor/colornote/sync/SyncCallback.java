/*
 * Declares a listener for sync events that adds an onFinished notification.
 */
package com.sylalor.colornote.sync;

public interface SyncCallback extends SyncListener {

    void onFinished();
}
