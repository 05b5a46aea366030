/*
 * Checked exception for sync failures, with any mix of message and cause.
 */
package com.sylalor.colornote.sync;

public class SyncException2 extends Exception {
    private static final long serialVersionUID = -6123594830805857200L;

    public SyncException2() {
    }

    public SyncException2(String message) {
        super(message);
    }

    public SyncException2(Throwable e) {
        super(e);
    }

    public SyncException2(String message, Throwable e) {
        super(message, e);
    }
}
