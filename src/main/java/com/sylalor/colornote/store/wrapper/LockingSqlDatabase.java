package com.sylalor.colornote.store.wrapper;

import android.content.ContentValues;

import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;

/**
 * The lock is owned by the LockingCursor base and released only by its close. These methods just
 * forward, taking and releasing nothing. delegate2 keeps the NoteItem type because the base stores
 * the same object only as a SyncConnection.
 */
class LockingSqlDatabase extends LockingCursor implements NoteItem {
    private final NoteItem delegate2;

    LockingSqlDatabase(DatabaseLocker locker, NoteItem delegate2) {
        super(locker, delegate2);
        this.delegate2 = delegate2;
    }

    @Override
    public int updateRaw(String query, Object[] args) throws ProcessingException {
        return delegate2.updateRaw(query, args);
    }

    @Override
    public void beginTransaction() throws ProcessingException {
        delegate2.beginTransaction();
    }

    @Override
    public int delete(String table, String where, String[] args) throws ProcessingException {
        return delegate2.delete(table, where, args);
    }

    @Override
    public void endTransaction() throws ProcessingException {
        delegate2.endTransaction();
    }

    @Override
    public void execSQL(String sql, Object[] args) throws ProcessingException {
        delegate2.execSQL(sql, args);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues contentValues) throws ProcessingException {
        return delegate2.insert(table, nullColumnHack, contentValues);
    }

    @Override
    public void setTransactionSuccessful() throws ProcessingException {
        delegate2.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues contentValues, String where, String[] whereArgs) throws ProcessingException {
        return delegate2.update(table, contentValues, where, whereArgs);
    }
}
