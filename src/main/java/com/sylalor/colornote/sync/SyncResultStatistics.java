/*
 * Counts the items checked in, checked out, in conflict and bad during a sync. Results from
 * several passes are added together.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class SyncResultStatistics implements Serializable {
    public int checkinCount = 0;
    public int checkoutCount = 0;
    public int conflictCount = 0;
    public int badCount = 0;

    public SyncResultStatistics() {
        this(0, 0, 0, 0);
    }

    /**
     * Adds each count field by field, for example (1,2,0,0) plus (3,0,1,1) gives (4,2,1,1). The
     * method is not synchronized, and int sums wrap around on overflow.
     */
    void add(SyncResultStatistics v) {
        this.checkinCount += v.checkinCount;
        this.checkoutCount += v.checkoutCount;
        this.conflictCount += v.conflictCount;
        this.badCount += v.badCount;
    }

    @Override
    public String toString() {
        return String.format(
                "SyncResultStatistics(checkin=%s checkout=%s conflict=%s bad=%s)",
                checkinCount, checkoutCount, conflictCount, badCount);
    }

    public SyncResultStatistics(int checkinCount, int checkoutCount, int conflictCount,
            int badCount) {
        this.checkinCount = checkinCount;
        this.checkoutCount = checkoutCount;
        this.conflictCount = conflictCount;
        this.badCount = badCount;
    }


}
