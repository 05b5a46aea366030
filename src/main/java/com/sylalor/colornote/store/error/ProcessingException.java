/*
 * Checked failure of a store operation, optionally wrapping its underlying cause.
 */
package com.sylalor.colornote.store.error;

public class ProcessingException extends Exception {
    public ProcessingException() {
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }
}
