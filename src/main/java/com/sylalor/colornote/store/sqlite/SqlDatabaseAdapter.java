/*
 * Adapts a LockedDatabase to NoteItem by forwarding each call one to one. Each SQLiteException
 * becomes a checked ProcessingException with the original exception as its cause, while other
 * runtime exceptions pass through unchanged. Callers therefore handle one checked type regardless
 * of which database call failed. close is empty, so closing an adapter leaves the LockedDatabase
 * untouched.
 */
package com.sylalor.colornote.store.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.sylalor.colornote.data.LockedDatabase;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;

public class SqlDatabaseAdapter implements NoteItem {
    private final LockedDatabase database;

    public SqlDatabaseAdapter(LockedDatabase database) {
        this.database = database;
    }

    @Override
    public int updateRaw(String query, Object[] args) throws ProcessingException {
        try {
            // Returns the number of rows the statement changed, as counted by the LockedDatabase.
            return database.execSqlAndCountChanges(query, args);
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public Cursor queryRaw(String query, String[] args) throws ProcessingException {
        try {
            // The returned Cursor belongs to the caller, who must close it; this adapter keeps no
            // reference to it.
            return database.rawQuery(query, args);
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public void beginTransaction() throws ProcessingException {
        try {
            database.beginTransaction();
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public int delete(String table, String where, String[] args) throws ProcessingException {
        try {
            // Returns the count reported by the database for the deleted rows.
            return database.delete(table, where, args);
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public void endTransaction() throws ProcessingException {
        try {
            database.endTransaction();
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public void execSQL(String sql, Object[] args) throws ProcessingException {
        try {
            database.execSqlWithArgs(sql, args);
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues contentValues) throws ProcessingException {
        try {
            // Returns whatever id the LockedDatabase insert reports; no check is made on it here.
            return database.insert(table, nullColumnHack, contentValues);
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public void setTransactionSuccessful() throws ProcessingException {
        try {
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public int update(String table, ContentValues contentValues, String where, String[] whereArgs) throws ProcessingException {
        try {
            // Returns the number of rows the database reports as updated.
            return database.update(table, contentValues, where, whereArgs);
        } catch (SQLiteException e) {
            throw new ProcessingException(e);
        }
    }

    /**
     * Intentionally does nothing; the adapter holds no resource of its own to release.
     */
    @Override
    public void close() {

    }
}
