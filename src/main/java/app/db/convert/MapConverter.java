/*
 * Builds a new map by converting each entry's key and value independently through toRaw or
 * fromRaw, visiting entries in the source map's key-set order; the result map comes from a
 * factory.
 */
package app.db.convert;

import java.util.Map;

/**
 * Converter wrapper for Map. Each key and value is converted with its own converter.
 */
public class MapConverter<RK, RV, VK, VV> extends Converter<Map<RK, RV>, Map<VK, VV>> {
    /**
     * Factories for the raw and decoded maps; of passes the shared HashMap factory for both.
     */
    private final MapFactory objectMapFactory;
    private final MapFactory valueMapFactory;
    private final TwoWayConverter<RK, VK> keyConverter;
    private final TwoWayConverter<RV, VV> valueConverter;

    public MapConverter(MapFactory objectMapFactory, MapFactory valueMapFactory, TwoWayConverter<RK, VK> keyConverter, TwoWayConverter<RV, VV> valueConverter) {
        this.objectMapFactory = objectMapFactory;
        this.valueMapFactory = valueMapFactory;
        this.keyConverter = keyConverter;
        this.valueConverter = valueConverter;
    }

    public static <RK, RV, VK, VV> MapConverter<RK, RV, VK, VV> of(Converter<RK, VK> keyConverter, Converter<RV, VV> valueConverter) {
        MapFactory f = MapFactory.instance;
        return new MapConverter<>(f, f, keyConverter, valueConverter);
    }

    @Override
    public Map<RK, RV> encode(Map<VK, VV> v) {
        Map<RK, RV> l = objectMapFactory.newMap();
        // If two keys convert to the same raw key, the later put wins and the result has fewer
        // entries, for example two distinct keys both encoding to "a".
        for (VK key : v.keySet()) {
            VV value = v.get(key);
            // toRaw maps null to null, so a null key or value carries over as null, which the
            // HashMap from the shared factory accepts.
            RK kr = keyConverter.toRaw(key);
            RV vr = valueConverter.toRaw(value);
            l.put(kr, vr);
        }
        return l;
    }

    @Override
    public Map<VK, VV> decode(Map<RK, RV> e) {
        Map<VK, VV> l = valueMapFactory.newMap();
        for (RK key : e.keySet()) {
            RV value = e.get(key);
            // A decode failure from either converter propagates out of decode, and no partial map
            // is returned.
            VK kr = keyConverter.fromRaw(key);
            VV vr = valueConverter.fromRaw(value);
            l.put(kr, vr);
        }
        return l;
    }

}
