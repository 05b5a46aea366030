/*
 * Callbacks for a sync run: start, finish, error and cancellation.
 */
package com.sylalor.colornote.sync;

public interface SyncListener {
    void onStart();

    void onFinish();

    void onError();

    void onCancel();
}
