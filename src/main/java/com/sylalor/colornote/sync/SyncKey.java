/*
 * Identifies a sync item by UUID and event type and compares it with other keys or groups. equals
 * is not overridden, so sameKey is the way to compare two keys by value.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.util.UUID;

public final class SyncKey implements Serializable {
    public final UUID uuid;
    public final SyncEventType item;

    public SyncKey(UUID uuid, SyncEventType item) {
        this.uuid = uuid;
        this.item = item;
    }

    /**
     * A null group or a different UUID fails at once; otherwise the group's items are scanned one
     * by one.
     */
    public boolean isInGroup(SyncGroup g) {
        if (g == null) return false;
        if (!uuid.equals(g.uuid)) return false;

        for (SyncEventType i : g.items) {
            if (this.item.equals(i)) return true;
        }
        return false;
    }

    public boolean matchesItem(SyncEventType v) {
        return this.item.equals(v);
    }

    public boolean sameKey(SyncKey o) {
        return (o != null) && this.item.equals(o.item) && this.uuid.equals(o.uuid);
    }
}
