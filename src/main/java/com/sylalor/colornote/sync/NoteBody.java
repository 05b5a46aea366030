/*
 * Immutable note content. T is EncryptedPacket while the content is encrypted and String once it
 * is plain, and NoteBodyDecrypter maps the first form to the second.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

/**
 * The content part of a note record: title and text (plain or as encrypted packets), the lock
 * type (0..3) and the time of the last content change.
 */
public class NoteBody<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T title;
    public final T content;
    /**
     * Boxed, so it can be null when no lock value is present.
     */
    public final Integer locked;
    public final Timestamp modified;

    public NoteBody(T title, T content, Integer locked, Timestamp modified) {
        this.title = title;
        this.content = content;
        this.locked = locked;
        this.modified = modified;
    }
}
