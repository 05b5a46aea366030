/*
 * Base for converters between an object and a String-keyed map: encode fills a fresh HashMap
 * through fill, and subclasses decode with the get and require helpers. The get helpers return
 * null where the require helpers throw SyncException2, so a subclass makes a field optional or
 * mandatory by its choice of helper.
 */
package app.db.convert;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

abstract public class MapBasedConverter<T> extends PopulatingConverter<Map<String, Object>, T> {
    /**
     * Always the shared factory, so every encode target is a new HashMap.
     */
    private final MapFactory mapFactory = MapFactory.instance;

    public Map<String, Object> newTarget() {
        return mapFactory.newMap();
    };

    public Object getRaw(Map<String, Object> m, String key) {
        return m.get(key);
    }

    /**
     * Returns null for a missing key, a null raw value, a conversion failure reported as
     * SyncException2, or a converter that yields null.
     */
    public <R, V> V getConverted(Map<String, Object> m, String key, TwoWayConverter<R, V> c) {
        try {
            return requireConverted(m, key, c);
        } catch (SyncException2 e) {
            return null;
        }
    }

    /**
     * Returns null when the key is absent, maps to null, or holds a value that is not an instance
     * of c.
     */
    public <V> V getTyped(Map<String, Object> m, String key, Class<V> c) {
        try {
            return requireTyped(m, key, c);
        } catch (SyncException2 e) {
            return null;
        }
    }

    public void putRaw(Map<String, Object> m, String key, Object v) {
        m.put(key, v);
    }

    public <R, V> void putConverted(Map<String, Object> m, String key, V v, TwoWayConverter<R, V> c) {
        m.put(key, c.toRaw(v));
    }

    /**
     * Null counts as missing: a key present with a null value fails the same way as an absent key.
     */
    public Object require(Map<String, Object> m, String key) throws SyncException2 {
        Object x = getRaw(m, key);
        if (x == null) {
            throw new SyncException2();
        }
        return x;
    }

    public <R, V> V requireConverted(Map<String, Object> m, String key, TwoWayConverter<R, V> c) throws SyncException2 {
        // The cast to R is unchecked and erased, so a wrong raw type is only detected inside the
        // converter.
        R x = (R) getRaw(m, key);
        // fromRaw returns null for a null raw value, and the check below turns that null into
        // SyncException2.
        V y = c.fromRaw(x);
        if (y == null) {
            throw new SyncException2();
        }
        return y;
    }

    public <V> V requireTyped(Map<String, Object> m, String key, Class<V> cls) throws SyncException2 {
        Object x = require(m, key);
        try {
            // Class.cast rejects only non-instances, so subclasses pass; for example, an Integer
            // is accepted when cls is Number.
            return cls.cast(x);
        } catch (ClassCastException ex) {
            throw new SyncException2(ex);
        }
    }
}
