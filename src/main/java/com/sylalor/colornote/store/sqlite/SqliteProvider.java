/*
 * Opens connections from a NoteDatabaseManager: readableSession or writableSession supplies a
 * LockedDatabase, which is wrapped in a new SqlDatabaseAdapter on every call. An SQLiteException
 * while getting the session becomes a SyncConnectionException. Both opens return the same adapter
 * class, but the readable one is typed only as SyncConnection, so its callers see query and close.
 */
package com.sylalor.colornote.store.sqlite;

import android.database.sqlite.SQLiteException;

import com.sylalor.colornote.data.LockedDatabase;
import com.sylalor.colornote.data.NoteDatabaseManager;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.error.SyncConnectionException;

public class SqliteProvider implements SyncConnectionFactory {
    private final NoteDatabaseManager manager;

    public SqliteProvider(NoteDatabaseManager manager) {
        this.manager = manager;
    }

    /**
     * Converts the SQLite failure into the checked connection error that the factory contract
     * declares.
     */
    private LockedDatabase fetchReadable() throws SyncConnectionException {
        try {
            return manager.readableSession();
        } catch (SQLiteException e) {
            throw new SyncConnectionException(e);
        }
    }

    private LockedDatabase fetchWritable() throws SyncConnectionException {
        try {
            return manager.writableSession();
        } catch (SQLiteException e) {
            throw new SyncConnectionException(e);
        }
    }

    @Override
    public SyncConnection openReadable() throws SyncConnectionException {
        LockedDatabase database = fetchReadable();
        // No exception can occur after the session is obtained, since the adapter constructor only
        // stores the reference.
        return new SqlDatabaseAdapter(database);
    }

    @Override
    public NoteItem openWritable() throws SyncConnectionException {
        LockedDatabase database = fetchWritable();
        return new SqlDatabaseAdapter(database);
    }
}
