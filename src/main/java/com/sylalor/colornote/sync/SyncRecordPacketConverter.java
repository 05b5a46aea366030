/*
 * Converter from a plain CheckinItem to an encrypted one. Only the content goes through
 * EncryptPacketConverter; the id, properties and attributes are passed on as the same references.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

/**
 * Encrypts the content of a note record for check-in, keeping its id, key and status. A record
 * without content (a change of its status only) stays without it.
 */
public class SyncRecordPacketConverter implements Converter<CheckinItem<String>, CheckinItem<EncryptedPacket>> {
    private final EncryptPacketConverter contentConverter;

    public SyncRecordPacketConverter(EncryptPacketConverter contentConverter) {
        this.contentConverter = contentConverter;
    }

    @Override
    public CheckinItem<EncryptedPacket> convert(CheckinItem<String> record) throws CryptoException {
        // A null content skips encryption, so a status-only record cannot raise a CryptoException.
        return new CheckinItem<EncryptedPacket>(record.id, record.properties, record.attributes,
                record.content == null ? null : contentConverter.convert(record.content));
    }
}
