/*
 * Decorates another factory so that each connection is opened under DatabaseLocker. The lock is
 * taken before delegating and handed to the LockingConnection or LockingSqlDatabase wrapping the
 * result. It is released at once if opening fails. Both opens take the same lock through the same
 * lock call, so writable connections hold it too.
 */
package com.sylalor.colornote.store.wrapper;

import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.error.SyncConnectionException;

/**
 * Holds the database lock from opening a connection until it is closed.
 */
public class LockingDatabaseProvider implements SyncConnectionFactory {
    private final SyncConnectionFactory delegate;
    private final DatabaseLocker locker;

    public LockingDatabaseProvider(SyncConnectionFactory delegate) {
        this(new DatabaseLocker(),
                delegate);
    }

    /**
     * Package-private so a different DatabaseLocker can be supplied.
     */
    LockingDatabaseProvider(DatabaseLocker locker, SyncConnectionFactory delegate) {
        this.locker = locker;
        this.delegate = delegate;
    }

    @Override
    public LockingConnection openReadable() throws SyncConnectionException {
        // Locking happens outside the try, so a failure in lock itself never triggers an unlock
        // that was not earned.
        locker.lock();
        try {
            SyncConnection connection = delegate.openReadable();
            return new LockingConnection(locker, connection);
        } catch (Exception e) {
            locker.unlock();
            throw e;
        }
    }

    @Override
    public LockingSqlDatabase openWritable() throws SyncConnectionException {
        locker.lock();
        try {
            NoteItem connection = delegate.openWritable();
            return new LockingSqlDatabase(locker, connection);
        } catch (Exception e) {
            locker.unlock();
            throw e;
        }
    }
}
