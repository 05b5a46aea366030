/*
 * Unchecked exception for note errors, carrying only a message.
 */
package com.sylalor.colornote.error;

public class NoteRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -7724935340396483553L;

    public NoteRuntimeException(String reason) {
        super(reason);
    }
}
