/*
 * Checked exception for note operations, built from either a message or a wrapped cause.
 */
package com.sylalor.colornote.error;

public class NoteException extends Exception {
    private static final long serialVersionUID = 7916365976869443496L;

    public NoteException(String reason) {
        super(reason);
    }

    public NoteException(Throwable throwable) {
        super(throwable);
    }
}
