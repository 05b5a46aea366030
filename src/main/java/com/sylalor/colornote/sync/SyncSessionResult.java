/*
 * Pairs the last sync result with the statistics gathered for a sync session; toString labels it
 * SyncSessionNGResult, so log searches should use that name.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.sync.protocol.SyncResult;

public class SyncSessionResult {
    public final SyncResult lastSyncResult;
    public final SyncResultStatistics stats;

    public SyncSessionResult(SyncResult lastSyncResult, SyncResultStatistics stats) {
        this.lastSyncResult = lastSyncResult;
        this.stats = stats;
    }

    @Override
    public String toString() {
        return String.format("SyncSessionNGResult(lastSyncResult=%s, stats=%s)",
                lastSyncResult, stats);
    }
}
