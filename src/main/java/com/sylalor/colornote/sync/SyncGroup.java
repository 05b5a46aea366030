/*
 * Names a set of event types under one UUID; SyncKey.isInGroup tests membership against it.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.util.UUID;

public final class SyncGroup implements Serializable {
    public final UUID uuid;
    final SyncEventType[] items;

    SyncGroup(UUID uuid, SyncEventType[] items) {
        this.uuid = uuid;
        this.items = items;
    }
}
