/*
 * Wraps a SyncConnection so that closing it also unlocks the DatabaseLocker it was built with,
 * while queries pass straight to the delegate.
 */
package com.sylalor.colornote.store.wrapper;

import android.database.Cursor;

import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.error.ProcessingException;

class LockingConnection implements SyncConnection {
    private final SyncConnection delegate;
    private final DatabaseLocker locker;

    LockingConnection(DatabaseLocker locker, SyncConnection delegate) {
        this.locker = locker;
        this.delegate = delegate;
    }

    @Override
    public void close() {
        // The finally block unlocks even if the delegate's close throws at runtime. Close exactly
        // once, since every call unlocks again.
        try {
            delegate.close();
        } finally {
            locker.unlock();
        }
    }

    @Override
    public Cursor queryRaw(String query, String[] args) throws ProcessingException {
        // Leaves the lock alone and returns the delegate's cursor unchanged.
        return delegate.queryRaw(query, args);
    }
}
