/*
 * Immutable pair of a note's UUID and a revision. equals and hashCode are not overridden, so two
 * Keys with equal fields count as different objects in collections.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.util.UUID;

/**
 * A note's identity across devices and the server revision its content is based on (0 = never
 * checked in).
 */
public class Key implements Serializable {
    private static final long serialVersionUID = 1L;

    public final UUID uuid;
    public final long revision;

    public Key(UUID uuid, long revision) {
        this.uuid = uuid;
        this.revision = revision;
    }
}
