/*
 * Immutable check-in outcome: a status code plus either a revision or a conflict. Absent values
 * are marked by -1 for the revision and null for the conflict, and which constructor is used
 * decides which one is set.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class NoteCheckinResult<Conflict> implements Serializable {
    public final int status;
    public final long revision;
    public final Conflict conflict;

    public NoteCheckinResult(int status) {
        this.status = status;
        this.revision = -1;
        this.conflict = null;
    }

    @Override
    public String toString() {
        return String.format("NoteCheckinResult(status=%s revision=%s conflict=%s)",
                status, revision, conflict);
    }

    public NoteCheckinResult(int status, long revision) {
        this.status = status;
        this.revision = revision;
        this.conflict = null;
    }

    /**
     * Used for 409 results; the revision is marked absent with -1.
     */
    public NoteCheckinResult(int status, Conflict conflict) {
        this.status = status;
        this.revision = -1;
        this.conflict = conflict;
    }
}
