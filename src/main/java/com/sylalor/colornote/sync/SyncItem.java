/*
 * Immutable, serializable triple of key, status and body; unlike CheckinItem it has no local row
 * id. SyncItemDecrypter turns a SyncItem<EncryptedPacket> into a SyncItem<String>.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

/**
 * One note as it travels in a sync: its key, its status attributes and its content.
 */
public class SyncItem<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Key key;
    public final Status status;
    public final NoteBody<T> data;

    public SyncItem(Key key, Status status, NoteBody<T> data) {
        this.key = key;
        this.status = status;
        this.data = data;
    }
}
