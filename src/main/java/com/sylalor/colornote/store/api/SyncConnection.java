/*
 * Read connection that runs raw queries returning a Cursor; close is redeclared without checked
 * exceptions, so callers need no catch.
 */
package com.sylalor.colornote.store.api;

import android.database.Cursor;

import com.sylalor.colornote.store.error.ProcessingException;

import java.io.Closeable;

public interface SyncConnection extends Closeable {
    Cursor queryRaw(String query, String[] args) throws ProcessingException;

    @Override
    void close() /* Don't throw */;
}
