/*
 * Holds a row's dirty and staged integer flags.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class SyncState implements Serializable {
    public final int dirty;
    public final int staged;

    public SyncState(int dirty, int staged) {
        this.dirty = dirty;
        this.staged = staged;
    }

    /**
     * Tests only the lowest bit: a staged value of 3 counts as staged, 2 does not.
     */
    public boolean isStaged() {
        return (staged & 1) != 0;
    }

    @Override
    public String toString() {
        return String.format("SyncState(dirty=%s staged=%s)", dirty, staged);
    }
}
