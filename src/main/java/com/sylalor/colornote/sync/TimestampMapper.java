/*
 * Formats and parses Timestamps as fixed-pattern UTC text; Timestamp.toString and encode both go
 * through format, and decode reverses it, wrapping parse failures in SyncException2.
 */
package com.sylalor.colornote.sync;

import app.db.codec.BaseCodec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text form of a Timestamp: ISO 8601 in UTC with milliseconds, e.g. "2020-01-31T23:59:59.000Z".
 */
public class TimestampMapper extends BaseCodec<Timestamp> {
    public static final TimestampMapper INSTANCE = new TimestampMapper();

    private static SimpleDateFormat newFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The trailing Z is a quoted literal, not a zone field, so UTC must be set here or times
        // would print and parse in the device zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        return format;
    }

    public String format(Timestamp timestamp) {
        return newFormat().format(timestamp.toDate());
    }

    @Override
    public String encode(Timestamp timestamp) {
        return format(timestamp);
    }

    @Override
    public Timestamp decode(String text) throws SyncException2 {
        try {
            return new Timestamp(newFormat().parse(text).getTime());
        } catch (ParseException e) {
            throw new SyncException2("Malformed timestamp: " + text, e);
        }
    }
}
