/*
 * Takes and releases NoteDatabaseManager's static read lock, logging at FINE around each call.
 * Every lock needs exactly one matching unlock.
 */
package com.sylalor.colornote.store.wrapper;

import com.sylalor.colornote.data.NoteDatabaseManager;

import java.util.logging.Logger;

class DatabaseLocker {
    private static final Logger logger = Logger.getLogger("ColorNote.DatabaseLocking");

    void lock() {
        logger.fine("Locking database...");
        NoteDatabaseManager.lockRead();
        logger.fine("Locking database... Done.");
    }

    void unlock() {
        logger.fine("Unlocking database...");
        NoteDatabaseManager.unlockRead();
        logger.fine("Unlocking database... Done.");
    }
}
