/*
 * Sync failure that carries only a message and no underlying cause, as a SyncException2 subtype.
 */
package com.sylalor.colornote.sync.error;

import com.sylalor.colornote.sync.SyncException2;

public class SimpleSyncException extends SyncException2 {

    private static final long serialVersionUID = 6307269786357062394L;

    public SimpleSyncException(String message) {
        super(message);
    }

}
