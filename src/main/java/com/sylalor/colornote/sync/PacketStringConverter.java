/*
 * Encrypts a string into an EncryptedPacket through the codec's encryptWithRetry, as the reverse
 * of DecryptPacketConverter.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

import java.io.Serializable;

public class PacketStringConverter implements Converter<String, EncryptedPacket>,
        Serializable {
    private final EncryptedPacketCodec cipher;

    public PacketStringConverter(EncryptedPacketCodec cipher) {
        this.cipher = cipher;
    }

    @Override
    public EncryptedPacket convert(String s) throws CryptoException {
        return cipher.encryptWithRetry(s);
    }
}
