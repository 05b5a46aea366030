/*
 * Callback that receives an untyped result for a given SyncKey.
 */
package com.sylalor.colornote.sync;

public interface ResultCallback {
    void onResult(SyncKey k, Object result);
}
