/*
 * Round-trips UUIDs through UUID.toString and UUID.fromString, reporting malformed text as
 * SyncException2.
 */
package app.db.codec;

import com.sylalor.colornote.sync.SyncException2;

import java.util.UUID;

/**
 * Codec that deals with UUID ( java.util.UUID ).
 */
public class UuidCodec extends BaseCodec<UUID> {
    /**
     * Shared instance; the codec holds no state.
     */
    public final static UuidCodec instance = new UuidCodec();

    @Override
    public String encode(UUID v) {
        return v.toString();
    }

    @Override
    public UUID decode(String e) throws SyncException2 {
        try {
            return UUID.fromString(e);
        } catch (IllegalArgumentException ee) {
            // fromString throws IllegalArgumentException on malformed input; the offending text is
            // kept in the new message.
            throw new SyncException2("invalid UUID: " + e, ee);
        }
    }
}
