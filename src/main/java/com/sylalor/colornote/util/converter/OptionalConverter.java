/*
 * Applies a converter to the value inside an Optional and passes emptiness through.
 */
package com.sylalor.colornote.util.converter;

import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.sync.CryptoException;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.util.Optional;

public class OptionalConverter<S, T> implements Converter<Optional<S>, Optional<T>> {
    private final Converter<S, T> valueConverter;

    public OptionalConverter(Converter<S, T> valueConverter) {
        this.valueConverter = valueConverter;
    }

    @Override
    public Optional<T> convert(Optional<S> item) throws SyncException2, CryptoException, ProcessingException, InterruptedException {
        // An empty input returns empty at once, so the wrapped converter never sees a missing
        // value.
        if (!item.isPresent()) return Optional.empty();

        return Optional.of(valueConverter.convert(item.get()));
    }
}
