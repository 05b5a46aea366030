/*
 * Caches one LockedDatabase wrapper per open SQLiteDatabase from the provider's helper and exposes
 * a static read lock. Callers take lockRead, use a session, then call unlockRead in a finally
 * block, as clearAll in NoteQuery does.
 */
package com.sylalor.colornote.data;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hands out the LockedDatabase of the notes database. Every user of the database holds the shared
 * read side of one process-wide lock while it works.
 */
public class NoteDatabaseManager {

    /**
     * Static, so every manager instance in the process shares this one lock.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final NoteProvider.DatabaseHelper helper;

    private LockedDatabase session;

    public NoteDatabaseManager(NoteProvider.DatabaseHelper helper) {
        this.helper = helper;
    }

    public static void lockRead() {
        lock.readLock().lock();
    }

    public static void unlockRead() {
        lock.readLock().unlock();
    }

    /**
     * One LockedDatabase per open database, so all writers share its write lock.
     */
    private synchronized LockedDatabase sessionFor(SQLiteDatabase database) {
        // A new wrapper is made only when the helper hands back a different database object; if
        // the readable and writable calls return the same object, they share one session.
        if (session == null || session.getDatabase() != database) {
            session = new LockedDatabase(database);
        }
        return session;
    }

    public LockedDatabase readableSession() {
        return sessionFor(helper.getReadableDatabase());
    }

    public LockedDatabase writableSession() {
        return sessionFor(helper.getWritableDatabase());
    }
}
