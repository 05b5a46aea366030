/*
 * Holds either a value or an Exception in a single field and tells them apart only by an
 * instanceof check. Each accessor throws IllegalStateException when asked for the side that is
 * absent, so callers should test hasException() first.
 */
package com.sylalor.colornote.util;

import java.io.Serializable;

/**
 * Exceptional<T> : Either of T or an Exception object.
 * Either value or exception but not both at the same time.
 */

public final class Exceptional<T> implements Serializable {
    private final Object value;

    private Exceptional(Object v) {
        this.value = v;
    }

    public static <T> Exceptional<T> of(T v) {
        // Exception values are refused because they would read back as the exception side; null is
        // accepted, and getValue() then returns null.
        if (v instanceof Exception) { throw new IllegalArgumentException(); }
        return new Exceptional<>(v);
    }

    public static <T> Exceptional<T> ofException(Exception e) {
        return new Exceptional<>(e);
    }

    public Exception getException() {
        if (!(this.value instanceof Exception)) {
            throw new IllegalStateException();
        }
        return (Exception) this.value;
    }

    public boolean hasException() {
        return this.value instanceof Exception;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        if (this.value instanceof Exception) {
            throw new IllegalStateException();
        }
        return (T) this.value;
    }

    @Override
    public String toString() {
        return String.format("Exceptional(%s)", this.value);
    }

}
