/*
 * Holds sync timestamps, a note count and the last sync error. Only the creation time is fixed at
 * construction; the other fields are package-private and set afterwards, as
 * SyncRecordMapper.decode does.
 */
package com.sylalor.colornote.data;

import com.sylalor.colornote.sync.SyncEntry;
import com.sylalor.colornote.sync.Timestamp;

public class SyncRecord {
    Timestamp lastAuthTime;
    Timestamp lastSyncTime;
    Timestamp lastCheckoutTime;
    int notesCount;
    SyncEntry lastSyncError;
    /**
     * The other fields stay null, or 0 for notesCount, until code in this package assigns them.
     */
    final Timestamp createdTime;

    SyncRecord(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public Timestamp getLastAuthTime() {
        return lastAuthTime;
    }

    public Timestamp getLastCheckoutTime() {
        return lastCheckoutTime;
    }

    public SyncEntry getLastSyncError() {
        return lastSyncError;
    }

    public Timestamp getLastSyncTime() {
        return lastSyncTime;
    }

}
