/*
 * Base for converters that store an OAuthToken subtype in a map under configurable field names.
 * fill writes the access token and the expiry length, plus the expiry time when a third field name
 * is given. decode reads these back leniently and hands them, with the raw map, to the subclass's
 * create.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

abstract class RecordConverter<V extends OAuthToken> extends MapBasedConverter<V> {
    private final String keyField;
    final String valueField;
    private final String refField;

    RecordConverter(String keyField, String valueField, String refField) {
        this.keyField = keyField;
        this.valueField = valueField;
        this.refField = refField;
    }

    /**
     * A null refField turns the timestamp off; a missing or unparseable value also gives null
     * instead of failing.
     */
    private Timestamp readRef(Map<String, Object> m) {
        if (refField == null) return null;

        String s = getTyped(m, refField, String.class);
        try {
            return s == null ? null : TimestampMapper.INSTANCE.decode(s);
        } catch (SyncException2 e) {
            return null;
        }
    }

    @Override
    public void fill(V v, Map<String, Object> m) {
        m.put(keyField, v.accessToken);
        m.put(valueField, v.expiresIn);
        if (refField != null) {
            putConverted(m, refField, v.expiresAt, TimestampMapper.INSTANCE);
        }
    }

    public String readKey(Map<String, Object> m) throws SyncException2 {
        return requireTyped(m, keyField, String.class);
    }

    /**
     * Any failure, including a missing or non-numeric value, yields 0. Fractions are truncated, so
     * 3.7 becomes 3.
     */
    public int readVersion(Map<String, Object> m) {
        try {
            return requireTyped(m, valueField, Number.class).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public V decode(Map<String, Object> m) throws SyncException2 {
        // Only the key is read strictly here, through requireTyped.
        return create(readKey(m), readVersion(m), readRef(m), m);
    }

    /**
     * Receives the whole map so that subclasses can read extra fields.
     */
    public abstract V create(String key, int version, Timestamp ref,
                             Map<String, Object> m);
}
