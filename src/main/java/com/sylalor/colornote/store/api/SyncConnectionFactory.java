/*
 * Opens a read connection or a writable NoteItem, failing with SyncConnectionException.
 */
package com.sylalor.colornote.store.api;

import com.sylalor.colornote.store.error.SyncConnectionException;

public interface SyncConnectionFactory {

    SyncConnection openReadable() throws SyncConnectionException;

    NoteItem openWritable() throws SyncConnectionException;
}
