/*
 * Turns one item of type S into type T. A conversion may fail with sync, crypto, processing or
 * interruption exceptions.
 */
package com.sylalor.colornote.util.converter;

import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.sync.CryptoException;
import com.sylalor.colornote.sync.SyncException2;

public interface Converter<S, T> {
    public T convert(S item) throws SyncException2, CryptoException, ProcessingException, InterruptedException;
}
