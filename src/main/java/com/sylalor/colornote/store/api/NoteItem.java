/*
 * Writable connection contract that adds raw updates, inserts, updates, deletes, SQL execution and
 * transaction control to SyncConnection's query and close. Every operation reports failure as
 * ProcessingException. The SQLite adapter, the logging MigrationContext and the locking wrapper
 * all implement it, so they can be stacked around one another.
 */
package com.sylalor.colornote.store.api;

import android.content.ContentValues;

import com.sylalor.colornote.store.error.ProcessingException;

public interface NoteItem extends SyncConnection {
    int updateRaw(String query, Object[] args) throws ProcessingException;

    void beginTransaction() throws ProcessingException;

    int delete(String table, String where, String[] args) throws ProcessingException;

    void endTransaction() throws ProcessingException;

    void execSQL(String sql, Object[] args) throws ProcessingException;

    long insert(String table, String nullColumnHack, ContentValues contentValues) throws ProcessingException;

    void setTransactionSuccessful() throws ProcessingException;

    int update(String table, ContentValues contentValues, String where, String[] whereArgs) throws ProcessingException;
}
