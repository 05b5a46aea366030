/*
 * Converter that decrypts only the body, through NoteBodyDecrypter, and reuses the same key and
 * status objects.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

/**
 * Decrypts a sync item's content and keeps its key and status.
 */
public class SyncItemDecrypter implements Converter<SyncItem<EncryptedPacket>, SyncItem<String>> {

    private final NoteBodyDecrypter decrypter;

    public SyncItemDecrypter(NoteBodyDecrypter decrypter) {
        this.decrypter = decrypter;
    }

    @Override
    public SyncItem<String> convert(SyncItem<EncryptedPacket> value) throws CryptoException {
        // A CryptoException here propagates, so no partial item is built.
        NoteBody<String> plain = decrypter.convert(value.data);
        return new SyncItem<>(value.key, value.status, plain);
    }
}
