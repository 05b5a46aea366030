/*
 * Turns a check-in result whose conflict is still an encrypted SyncItem into one whose conflict
 * has been decoded by the supplied converter. Only statuses 200, 400 and 409 are accepted: 200
 * keeps the revision, 400 carries the status alone, and 409 must carry a conflict, which is
 * decoded. Any failure while decoding the conflict is rethrown as CryptoException.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

import java.io.Serializable;

public class CheckinResultDecoder<ConflictDecrypted> implements Converter<NoteCheckinResult<SyncItem<EncryptedPacket>>, NoteCheckinResult<ConflictDecrypted>>, Serializable {
    private final Converter<SyncItem<EncryptedPacket>, ConflictDecrypted> conflictDecoder;

    public CheckinResultDecoder(Converter<SyncItem<EncryptedPacket>, ConflictDecrypted> conflictDecoder) {
        this.conflictDecoder = conflictDecoder;
    }

    @Override
    public NoteCheckinResult<ConflictDecrypted> convert(NoteCheckinResult<SyncItem<EncryptedPacket>> checkinResult) throws CryptoException {
        switch (checkinResult.status) {
            case 200:
                // Only the revision is carried over; a 200 result has no conflict to decode.
                return new NoteCheckinResult<ConflictDecrypted>(checkinResult.status, checkinResult.revision);
            case 400:
                return new NoteCheckinResult<ConflictDecrypted>(checkinResult.status);
            case 409:
                SyncItem<EncryptedPacket> conflictEncrypted = checkinResult.conflict;
                // A 409 without a conflict payload cannot be decoded and is rejected as invalid
                // input.
                if (conflictEncrypted == null)
                    throw new IllegalArgumentException();

                ConflictDecrypted conflictDecrypted;
                try {
                    conflictDecrypted = conflictDecoder.convert(conflictEncrypted);
                } catch (Exception e) {
                    throw new CryptoException(e);
                }
                return new NoteCheckinResult<ConflictDecrypted>(checkinResult.status, conflictDecrypted);
            default:
                throw new IllegalArgumentException();
        }
    }
}
