package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

/**
 * Re-encodes a sync item's encrypted content and keeps its key and revision.
 */
public class CredentialEncoder implements Converter<SyncItem<EncryptedPacket>, SyncItem<String>> {

    private final NoteEncryptionMapper encoder;

    public CredentialEncoder(NoteEncryptionMapper encoder) {
        this.encoder = encoder;
    }

    @Override
    public SyncItem<String> convert(SyncItem<EncryptedPacket> value) throws CryptoException {
        NoteBody<String> black = encoder.convert(value.data);
        return new SyncItem<>(value.key, value.status, black);
    }
}
