/*
 * ProcessingException subtype for failures while opening a connection, built with a cause.
 */
package com.sylalor.colornote.store.error;

public class SyncConnectionException extends ProcessingException {

    public SyncConnectionException(Throwable cause) {
        super(cause);
    }
}
