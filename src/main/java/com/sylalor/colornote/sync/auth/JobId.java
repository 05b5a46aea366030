/*
 * Serializable holder of one job's UUID, extended by job events.
 */
package com.sylalor.colornote.sync.auth;

import java.io.Serializable;
import java.util.UUID;

public class JobId implements Serializable {
    public final UUID jobId;

    public JobId(UUID id) {
        this.jobId = id;
    }
}
