/*
 * Serializable description of a requested sync: the job id, the sync type such as "daily", and
 * whether the job's finish callback should run when it ends.
 */
package com.sylalor.colornote.sync.auth;

import java.io.Serializable;
import java.util.UUID;

public class SyncRequest implements Serializable {

    public final UUID jobId;
    public final String syncType;
    public final boolean notifyOnEnd;

    public SyncRequest(UUID jobId, String syncType, String text, boolean notifyOnEnd) {
        this.jobId = jobId;
        this.syncType = syncType;
        this.notifyOnEnd = notifyOnEnd;
    }
}
