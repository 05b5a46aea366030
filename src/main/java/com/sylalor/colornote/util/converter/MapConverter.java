/*
 * Converts every entry of a map into a new map built by the given factory, converting keys and
 * values separately.
 */
package com.sylalor.colornote.util.converter;

import app.db.convert.MapFactory;

import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.sync.CryptoException;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.util.Optional;

import java.util.Map;
import java.util.Set;

public class MapConverter<SK, SV, TK, TV> implements Converter<Map<SK,SV>, Map<TK,TV>> {
    private final MapFactory mapSupplier;
    private final Converter<Optional<SK>, Optional<TK>> keyConverter;
    private final Converter<Optional<SV>, Optional<TV>> valueConverter;

    public MapConverter(MapFactory mapSupplier, Converter<SK, TK> keyConverter, Converter<SV, TV> valueConverter) {
        this.mapSupplier = mapSupplier;
        // Wrapping in OptionalConverter means a null key or value skips the inner converter and
        // stays null.
        this.keyConverter = new OptionalConverter<>(keyConverter);
        this.valueConverter = new OptionalConverter<>(valueConverter);
    }

    @Override
    public Map<TK, TV> convert(Map<SK, SV> item) throws SyncException2, CryptoException, ProcessingException, InterruptedException {
        // A fresh map is made on each call; a null source map throws NullPointerException at
        // entrySet.
        Map<TK, TV> map = mapSupplier.newMap();

        Set<Map.Entry<SK, SV>> entries = item.entrySet();

        for (final Map.Entry<SK, SV> entry : entries) {
            Optional<TK> key = keyConverter.convert(Optional.ofNullable(entry.getKey()));
            Optional<TV> value = valueConverter.convert(Optional.ofNullable(entry.getValue()));

            // If two source keys convert to the same target key, Map.put keeps the later entry in
            // iteration order. Example: keys "1" and "01" that both convert to 1 leave one entry.
            map.put(key.isPresent() ? key.get() : null, value.isPresent() ? value.get() : null);
        }

        return map;
    }
}
