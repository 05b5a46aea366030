/*
 * Checked exception carrying a message and, optionally, the underlying cause it wraps.
 */
package com.sylalor.colornote.error;

public class NoteWrappedException extends Exception {
    private static final long serialVersionUID = -8783658953515471260L;

    public NoteWrappedException(String reason) {
        super(reason);
    }

    public NoteWrappedException(String reason, Throwable throwable) {
        super(reason, throwable);
    }

}
