/*
 * Returns each item unchanged, as the very same instance, and never throws.
 */
package com.sylalor.colornote.util.converter;

public class IdentityConverter<T> implements Converter<T, T> {
    @Override
    public T convert(T item) {
        return item;
    }
}
