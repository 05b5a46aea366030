/*
 * Summarises a finished sync from its SyncResultStatistics: the error count and result code come
 * from badCount, and the notify decision from the notes moved or in conflict. A null stats reads
 * as no errors and nothing to notify. count and the time span appear only in toString.
 */
package com.sylalor.colornote.sync.auth;

import com.sylalor.colornote.sync.SyncResultStatistics;

/**
 * Outcome of one finished sync job: the session totals, the item count of the last result and
 * the revision/time span it covered.
 */
public class SyncJobResult {
    private final SyncResultStatistics stats;
    private final int count;
    private final long timeBegin;
    private final long timeEnd;

    public SyncJobResult(SyncResultStatistics stats, int count, long timeBegin, long timeEnd) {
        this.stats = stats;
        this.count = count;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd;
    }

    /**
     * Notes the server could not take.
     */
    public int getErrorCount() {
        return stats != null ? stats.badCount : 0;
    }

    /**
     * 0 when every note went through, 1 when some failed.
     */
    public int getResultCode() {
        // Example: badCount 3 gives 1; null stats or badCount 0 gives 0.
        return getErrorCount() > 0 ? 1 : 0;
    }

    /**
     * True when notes were sent or received, so the user is told the sync finished.
     */
    public boolean isNotifiable() {
        // E.g. checkin 0, checkout 2, conflict 0 sums to 2, so true; badCount plays no part.
        return stats != null
                && (stats.checkinCount + stats.checkoutCount + stats.conflictCount) > 0;
    }

    @Override
    public String toString() {
        return String.format("SyncJobResult(stats=%s count=%s begin=%s end=%s)",
                stats, count, timeBegin, timeEnd);
    }
}
