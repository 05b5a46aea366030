/*
 * Unchecked exception for sync failures, carrying a message or a cause.
 */
package com.sylalor.colornote.sync;

public class SyncRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 6339927106210733168L;

    public SyncRuntimeException(String message) {
        super(message);
    }

    public SyncRuntimeException(Throwable e) {
        super(e);
    }
}
