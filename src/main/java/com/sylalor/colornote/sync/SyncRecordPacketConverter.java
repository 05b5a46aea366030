package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

/**
 * Encrypts the content of a note record for check-in, keeping its id, key and status. A record
 * without content (a change of its status only) stays without it.
 */
public class SyncRecordPacketConverter implements Converter<SyncRecord2<String>, SyncRecord2<EncryptedPacket>> {
    private final EncryptPacketConverter contentConverter;

    public SyncRecordPacketConverter(EncryptPacketConverter contentConverter) {
        this.contentConverter = contentConverter;
    }

    @Override
    public SyncRecord2<EncryptedPacket> convert(SyncRecord2<String> record) throws CryptoException {
        return new SyncRecord2<EncryptedPacket>(record.id, record.properties, record.attributes,
                record.content == null ? null : contentConverter.convert(record.content));
    }
}
