/*
 * Immutable outcome of one commit. StageCommitter sets each count to 0 or 1, so a caller can add
 * the counts up across a batch.
 */
package com.sylalor.colornote.sync;

/**
 * What committing one check-in result did: checked in (flagged), refused (bad), or in conflict,
 * with the server's copy kept when it could not be decrypted.
 */
public class StageResult {
    public final boolean flagged;
    public final int badCount;
    /**
     * Non-null only on the conflict path where the plain server copy or the local row was missing.
     */
    public final SyncItem<EncryptedPacket> item;
    public final int checkinCount;
    public final int conflictCount;

    StageResult(boolean flagged, int badCount, SyncItem<EncryptedPacket> item, int checkinCount,
            int conflictCount) {
        this.flagged = flagged;
        this.badCount = badCount;
        this.item = item;
        this.checkinCount = checkinCount;
        this.conflictCount = conflictCount;
    }
}
