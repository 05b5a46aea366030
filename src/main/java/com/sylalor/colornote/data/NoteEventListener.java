/*
 * Gives the schema code create, drop, upgrade and downgrade hooks that each return at once, so
 * every step succeeds without touching the database.
 */
package com.sylalor.colornote.data;

import com.sylalor.colornote.store.wrapper.MigrationContext;
import com.sylalor.colornote.store.error.ProcessingException;

/**
 * Schema steps that run after the notes and SyncAccount tables are made, dropped or migrated.
 * The notes database has no other tables, so there is nothing further to do at each step.
 */
public class NoteEventListener {
    public void create(MigrationContext db) throws ProcessingException {
    }

    public void drop(MigrationContext db) throws ProcessingException {
    }

    /**
     * The version pair is ignored; any old and new version, a downgrade included, leaves the
     * database as it is.
     */
    public void upgrade(MigrationContext db, int oldVersion, int newVersion) throws ProcessingException {
    }

    public void downgrade(MigrationContext db, int oldVersion, int newVersion) throws ProcessingException {
    }
}
