/*
 * Holds the values AccountDesyncDetector gathers when it finds a desync; DesyncReportMapper
 * encodes it into the report parameter.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.data.SyncRecord;

import java.util.UUID;

/**
 * Snapshot sent when desync is detected.
 */
class DesyncReport {
    final long accountId;
    final String deviceId;
    /**
     * Null when the account had no ColornoteToken.
     */
    final Boolean tokenExpired;
    final UUID clientUuid;
    final long baseRevision;
    final SyncRecord syncRecord;
    final long desyncMillis;
    final long localTime;
    final Timestamp oldestDirtyTime;

    /**
     * Takes localTime before desyncMillis, the reverse of the field order; AccountDesyncDetector
     * passes now.millis and then the desync length in that order.
     */
    DesyncReport(long accountId, String deviceId, Boolean tokenExpired, UUID clientUuid,
            long baseRevision, SyncRecord syncRecord,
            long localTime, long desyncMillis, Timestamp oldestDirtyTime) {
        this.accountId = accountId;
        this.deviceId = deviceId;
        this.tokenExpired = tokenExpired;
        this.clientUuid = clientUuid;
        this.baseRevision = baseRevision;
        this.syncRecord = syncRecord;
        this.desyncMillis = desyncMillis;
        this.localTime = localTime;
        this.oldestDirtyTime = oldestDirtyTime;
    }
}
