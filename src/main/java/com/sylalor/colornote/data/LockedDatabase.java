/*
 * Wraps one SQLiteDatabase so that each write made through it (delete, insert, update and raw SQL)
 * runs while holding a single fair ReentrantLock, which serializes those writes across threads.
 * Reads through query and rawQuery, and the three transaction calls, go straight to the database
 * without taking the lock. getDatabase returns the wrapped instance itself, and calls made on it
 * do not go through the lock. A transaction is driven as with SQLiteDatabase: beginTransaction,
 * the writes, setTransactionSuccessful, then endTransaction.
 */
package com.sylalor.colornote.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantLock;

public class LockedDatabase {

    SQLiteDatabase database;
    /**
     * Created fair, so the longest-waiting thread is favoured when the lock is released; being
     * reentrant, a thread that already holds it can take it again.
     */
    ReentrantLock lock;
    
    public LockedDatabase(SQLiteDatabase database) {
        this.database = database;
        this.lock = new ReentrantLock(true);        
    }


    public void beginTransaction() {
        database.beginTransaction();
    }

    public int delete(String table, String whereClause,
            String[] whereArgs) {
        lock.lock();
        // Every locked method unlocks in finally, so an exception thrown by SQLite still releases
        // the lock for other threads.
        try {            
            return database.delete(table, whereClause, whereArgs);
        } finally {
            lock.unlock();
        }
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void execSql(String sql) {
        lock.lock();
        try {
            database.execSQL(sql);
        } finally {
            lock.unlock();
        }
    }

    public void execSqlWithArgs(String sql, Object[] bindArgs) {
        lock.lock();
        try {
            database.execSQL(sql, bindArgs);
        } finally {
            lock.unlock();
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        lock.lock();
        try {
            return database.insert(table, nullColumnHack, values);
        } finally {
            lock.unlock();
        }

    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        lock.lock();
        try {
            return database.insertOrThrow(table, nullColumnHack, values);
        } finally {
            lock.unlock();
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        // no lock
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    
    public Cursor rawQuery(String query, String[] selectionArgs) {
        // no lock
        return database.rawQuery(query, selectionArgs);
    }
    
    

    public int execSqlAndCountChanges(String query, Object[] bindArgs) {
        lock.lock();
        try {
            database.execSQL(query, bindArgs);
            // changes() reports the rows touched by the most recent INSERT, UPDATE or DELETE on
            // this connection; holding the lock across both statements keeps another write through
            // this wrapper from slipping in between and replacing that count.
            long changes = DatabaseUtils.longForQuery(database, "SELECT changes()", null);
            // Narrowed to int; for example, an UPDATE that matches one row returns 1, which is the
            // value NoteUuidAssigner checks for.
            return (int)changes;
        } finally {
            lock.unlock();
        }
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        lock.lock();
        try {
            return database.update(table, values, whereClause, whereArgs);
        } finally {
            lock.unlock();
        }
    }
}
