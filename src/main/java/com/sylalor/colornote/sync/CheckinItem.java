/*
 * Immutable holder that pairs a local row id with a note's key, status and body;
 * SyncRecordPacketConverter turns one with String content into one with EncryptedPacket content.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

/**
 * One synced note: row id, key properties, status attributes, and body content, which may be null.
 */
public class CheckinItem<T> implements Serializable {
    public final long id;
    public final Key properties;
    public final Status attributes;
    /**
     * Null for a status-only change, which SyncRecordPacketConverter passes on without encrypting.
     */
    public final NoteBody<T> content;

    public CheckinItem(long id, Key properties, Status attributes,
                       NoteBody<T> content) {
        this.id = id;
        this.properties = properties;
        this.attributes = attributes;
        this.content = content;
    }
}
