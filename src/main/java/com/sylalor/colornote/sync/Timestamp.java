/*
 * Wraps epoch milliseconds so sync code can compare, hash, store and print times; CONVERTER maps
 * it to and from the raw long a storage layer keeps, and toString hands off to TimestampMapper for
 * the ISO text.
 */
package com.sylalor.colornote.sync;

import app.db.convert.Converter;

import java.io.Serializable;
import java.util.Date;

/**
 * A point in time as milliseconds since the epoch (UTC). Immutable value object.
 */
public class Timestamp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored in place of a missing time.
     */
    public static final long DEFAULT_VALUE = 0L;

    /**
     * Converts between the millisecond number and the Timestamp.
     */
    public static final Converter<Long, Timestamp> CONVERTER = new Converter<Long, Timestamp>() {
        @Override
        public Long encode(Timestamp v) {
            return v.millis;
        }

        @Override
        public Timestamp decode(Long e) {
            return new Timestamp(e);
        }
    };

    public final long millis;

    public Timestamp(long millis) {
        this.millis = millis;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public Date toDate() {
        return new Date(millis);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Timestamp) && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same formula Long.hashCode uses, so equal
        // millis always give equal hashes, as equals requires.
        return (int) (millis ^ (millis >>> 32));
    }

    @Override
    public String toString() {
        // For example new Timestamp(0), the DEFAULT_VALUE time, prints as
        // 1970-01-01T00:00:00.000Z.
        return TimestampMapper.INSTANCE.format(this);
    }
}
