package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

/**
 * Converts SyncItem&lt;EncryptedPacket&gt; to SyncRecordHolder using given
 * SyncItemDecrypter. Invalid items are handled gracefully - SyncRecordHolder
 * keeps the SyncItem itself and the error causing failure and the record will
 * be null.
 */
public class SyncResultConverter
        implements Converter<SyncItem<EncryptedPacket>, SyncRecordHolder> {
    private final SyncItemDecrypter decrypter;

    public SyncResultConverter(SyncItemDecrypter decrypter) {
        this.decrypter = decrypter;
    }

    /**
     * A decode failure does not throw; it is returned inside the holder with a null record.
     */
    @Override
    public SyncRecordHolder convert(SyncItem<EncryptedPacket> item) {
        try {
            SyncItem<String> note = decrypter.convert(item);
            return new SyncRecordHolder(item, note.data, null);
        } catch (CryptoException ex) {
            return new SyncRecordHolder(item, null, ex);
        }
    }
}
