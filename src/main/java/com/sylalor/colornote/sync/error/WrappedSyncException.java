/*
 * SyncException2 subtype that can wrap an underlying Throwable as its cause, or carry just a
 * message when there is no cause.
 */
package com.sylalor.colornote.sync.error;

import com.sylalor.colornote.sync.SyncException2;

public class WrappedSyncException extends SyncException2 {

    private static final long serialVersionUID = -2437276695810367514L;

    public WrappedSyncException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public WrappedSyncException(String message) {
        super(message);
    }

}
