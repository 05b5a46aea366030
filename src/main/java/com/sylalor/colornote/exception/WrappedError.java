/*
 * Wraps any Throwable in an unchecked Error so it can propagate without being declared.
 */
package com.sylalor.colornote.exception;

public class WrappedError extends Error {

    public WrappedError(Throwable e) {
        super(e);
    }
}
