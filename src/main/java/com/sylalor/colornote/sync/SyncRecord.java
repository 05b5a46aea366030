package com.sylalor.colornote.sync;

/**
 * Keyed, versioned record; only payload is mutable.
 */
class SyncRecord extends SyncPayload {
    public final String key;
    public final int version;
    public Timestamp payload;

    SyncRecord(String key, int version, Timestamp payload) {
        this.key = key;
        this.version = version;
        this.payload = payload;
    }
}
