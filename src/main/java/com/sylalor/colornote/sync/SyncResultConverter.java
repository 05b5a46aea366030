package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

/**
 * Converts SyncItem&lt;EncryptedPacket&gt; to SyncRecordHolder using given
 * CredentialEncoder. Invalid items are handled gracefully - SyncRecordHolder
 * keeps the SyncItem itself and the error causing failure and the record will
 * be null.
 */
public class SyncResultConverter
        implements Converter<SyncItem<EncryptedPacket>, SyncRecordHolder> {
    private final CredentialEncoder syncService;

    public SyncResultConverter(CredentialEncoder syncService) {
        this.syncService = syncService;
    }

    /**
     * A decode failure does not throw; it is returned inside the holder with a null record.
     */
    @Override
    public SyncRecordHolder convert(SyncItem<EncryptedPacket> item) {
        try {
            SyncItem<String> note = syncService.convert(item);
            return new SyncRecordHolder(item, note.data, null);
        } catch (CryptoException ex) {
            return new SyncRecordHolder(item, null, ex);
        }
    }
}
