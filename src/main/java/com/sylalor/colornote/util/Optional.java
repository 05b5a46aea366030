/*
 * A small optional holder in which a null field means empty. of() rejects null while ofNullable()
 * turns it into empty(), and get() throws NoSuchElementException when nothing is held.
 */
package com.sylalor.colornote.util;

import java.util.NoSuchElementException;

public final class Optional<T> {
    private final T value;

    private Optional(T v) {
        value = v;
    }

    /**
     * Each call makes a new instance, so two empties are equal through equals() but not by
     * identity.
     */
    public static <T> Optional<T> empty() {
        return new Optional<T>(null);
    }

    public static <T> Optional<T> of(T v) {
        if (v == null) { throw new NullPointerException(); }
        return new Optional<T>(v);
    }

    public static <T> Optional<T> ofNullable(T v) {
        if (v == null) { return Optional.empty(); }
        return new Optional<T>(v);
    }

    public T get() {
        if(value == null) { throw new NoSuchElementException(); }
        return value;
    }

    public boolean isPresent() { return value != null; }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Optional<?>))
            return false;

        Optional<?> other = (Optional<?>) o;
        // An empty holder matches only another empty one; two present values are compared with the
        // value's own equals.
        if ((value != null) != (other.value != null)) { return false; }
        if (value == null) { return true; }
        return this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Empty hashes to 0 and a present value uses its own hash, which matches how equals
        // compares.
        if (value == null) { return 0; }
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.format("Optional(%s)", value);
    }
}
