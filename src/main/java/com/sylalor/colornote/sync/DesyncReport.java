package com.sylalor.colornote.sync;

import com.sylalor.colornote.data.SyncRecord;

import java.util.UUID;

/**
 * Snapshot sent when desync is detected; tokenHeader holds the device id, and remoteRevision the
 * account's base revision.
 */
class DesyncReport {
    final long accountId;
    final String tokenHeader;
    final Boolean tokenCleared;
    final UUID clientUuid;
    final long remoteRevision;
    final SyncRecord syncRecord;
    final long desyncMillis;
    final long localTime;
    final Timestamp oldestDirtyTime;

    DesyncReport(long accountId, String tokenHeader, Boolean tokenCleared, UUID clientUuid,
            long remoteRevision, SyncRecord syncRecord,
            long localTime, long desyncMillis, Timestamp oldestDirtyTime) {
        this.accountId = accountId;
        this.tokenHeader = tokenHeader;
        this.tokenCleared = tokenCleared;
        this.clientUuid = clientUuid;
        this.remoteRevision = remoteRevision;
        this.syncRecord = syncRecord;
        this.desyncMillis = desyncMillis;
        this.localTime = localTime;
        this.oldestDirtyTime = oldestDirtyTime;
    }
}
