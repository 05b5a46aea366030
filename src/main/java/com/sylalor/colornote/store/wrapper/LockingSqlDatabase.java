package com.sylalor.colornote.store.wrapper;

import android.content.ContentValues;

import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;

/**
 * The lock is owned by the LockingConnection base and released only by its close. These methods
 * just forward, taking and releasing nothing. writableDelegate keeps the NoteItem type because the
 * base stores the same object only as a SyncConnection.
 */
class LockingSqlDatabase extends LockingConnection implements NoteItem {
    private final NoteItem writableDelegate;

    LockingSqlDatabase(DatabaseLocker locker, NoteItem writableDelegate) {
        super(locker, writableDelegate);
        this.writableDelegate = writableDelegate;
    }

    @Override
    public int updateRaw(String query, Object[] args) throws ProcessingException {
        return writableDelegate.updateRaw(query, args);
    }

    @Override
    public void beginTransaction() throws ProcessingException {
        writableDelegate.beginTransaction();
    }

    @Override
    public int delete(String table, String where, String[] args) throws ProcessingException {
        return writableDelegate.delete(table, where, args);
    }

    @Override
    public void endTransaction() throws ProcessingException {
        writableDelegate.endTransaction();
    }

    @Override
    public void execSQL(String sql, Object[] args) throws ProcessingException {
        writableDelegate.execSQL(sql, args);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues contentValues) throws ProcessingException {
        return writableDelegate.insert(table, nullColumnHack, contentValues);
    }

    @Override
    public void setTransactionSuccessful() throws ProcessingException {
        writableDelegate.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues contentValues, String where, String[] whereArgs) throws ProcessingException {
        return writableDelegate.update(table, contentValues, where, whereArgs);
    }
}
