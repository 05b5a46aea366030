/*
 * Converts between a decoded JSON array and a list of pairs, each a Long paired with a list of
 * encrypted SyncItems. The work is a nested chain: the outer ListConverter maps each element
 * through PairMapper, which sends the first part through a class conversion to Number and then
 * numberMapper, and the second part through listWrapper and then a ListConverter over
 * SyncItemMapper. encode and decode both delegate straight to that outer converter.
 */
package com.sylalor.colornote.sync;

import app.db.convert.ChainedConverter;
import app.db.convert.ClassConverter;
import app.db.convert.CollectionFactory;
import app.db.convert.Converter;
import app.db.convert.ListConverter;

import java.util.List;

public class SyncRecordListMapper
        extends Converter<List<Object>, List<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>>> {
    /**
     * listWrapper only casts between Object and List, and verify returns its input unchanged, so
     * neither direction checks element types.
     */
    private final Converter<Object, List<Object>> listWrapper = new Converter() {
        @Override
        public Object encode(Object input) {
            List<Object> list = (List<Object>)input;
            return verify(list);
        }

        @Override
        public List<Object> decode(Object format) {
            return (List<Object>)format;
        }

        public Object verify(List<Object> input) {
            return input;
        }
    };

    /**
     * Decoding accepts any Number and applies longValue, so 42 and 42.0 both give 42L; encoding
     * casts to Long and returns it unchanged.
     */
    private final Converter<Number, Long> numberMapper = new Converter() {
        @Override
        public Object encode(Object input) {
            Long num = (Long)input;
            return verify(num);
        }

        @Override
        public Object decode(Object format) {
            return decode((Number)format);
        }

        public Long decode(Number number) {
            return number.longValue();
        }

        public Number verify(Long input) {
            return input;
        }
    };

    private final SyncItemMapper<EncryptedPacket> recordMapper =
            new SyncItemMapper<>(new EncryptedPacketAdapter());

    private final ListConverter<Object, SyncItem<EncryptedPacket>> itemMapper =
            new ListConverter<>(
                    recordMapper.erasedView(),
                    CollectionFactory.instance,
                    CollectionFactory.instance);

    /**
     * ClassConverter from Object to Number sits ahead of numberMapper in the chain, narrowing each
     * raw first element to Number before longValue is applied.
     */
    private final PairMapper<Long,List<SyncItem<EncryptedPacket>>> pairMapper = new PairMapper<>(
            new ChainedConverter<>(new ClassConverter<>(Object.class, Number.class), numberMapper),
            new ChainedConverter<>(listWrapper, itemMapper));

    private final ListConverter<List<Object>, TaggedPair<Long,List<SyncItem<EncryptedPacket>>>> listMapper =
            new ListConverter<>(pairMapper, CollectionFactory.instance, CollectionFactory.instance);

    public SyncRecordListMapper() {
    }

    @Override
    public List<Object> encode(List<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>> recordList) {
        return listMapper.encode(recordList);
    }

    @Override
    public List<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>> decode(List<Object> jsonArray) {
        return listMapper.decode(jsonArray);
    }
}
