/*
 * Converts a map of note checkin results keyed by long ids to and from a string-keyed map of plain
 * objects. Keys go through a decimal-string codec, and values go through a chain of a cast-only
 * list step and CheckinResultListCodec. A MapConverter applies both to every entry in encode and
 * decode.
 */
package com.sylalor.colornote.sync;

import app.db.codec.BaseCodec;
import app.db.convert.ChainedConverter;
import app.db.convert.Converter;
import app.db.convert.MapConverter;

import java.util.List;
import java.util.Map;

public class AccountMapConverter extends Converter<Map<String, Object>, Map<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>>> {

    /**
     * Example: 42 encodes to "42". Decoding a non-numeric key throws NumberFormatException from
     * Long.parseLong.
     */
    private final Converter<String, Long> keyConverter = new BaseCodec<Long>() {
        @Override
        public String encode(Long n) {
            return "" + n;
        }

        @Override
        public Long decode(String s) {
            return Long.parseLong(s);
        }
    };

    /**
     * Does no transformation: encode passes the list through and decode casts it, so a value that
     * is not a List fails with ClassCastException.
     */
    private final Converter<Object, List<Object>> listConverter = new Converter<Object, List<Object>>() {
        @Override
        public Object encode(List<Object> list) {
            validate(list);
            return list;
        }

        @Override
        public List<Object> decode(Object o) {
            return (List<Object>) o;
        }

        public Object validate(List<Object> list) {
            return list;
        }
    };

    private final CheckinResultListCodec valueConverter = new CheckinResultListCodec();
    private final MapConverter<String, Object, Long, NoteCheckinResult<SyncItem<EncryptedPacket>>> mapConverter =
            MapConverter.of(keyConverter, new ChainedConverter<>(listConverter, valueConverter));

    @Override
    public Map<String, Object> encode(Map<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>> map) {
        return mapConverter.encode(map);
    }

    @Override
    public Map<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>> decode(
            Map<String, Object> o) {
        return mapConverter.decode(o);
    }
}
