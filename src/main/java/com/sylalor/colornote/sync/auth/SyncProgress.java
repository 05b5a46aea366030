/*
 * Serializable progress event carrying a job id plus current and total steps, such as 3 of 10.
 */
package com.sylalor.colornote.sync.auth;

import java.util.UUID;

public class SyncProgress extends JobId {
    public final int progress;
    public final int total;

    SyncProgress(UUID id, int progress, int total) {
        super(id);
        this.progress = progress;
        this.total = total;
    }
}
