/*
 * Decrypts an EncryptedPacket back into a string by passing it to EncryptedPacketCodec.decrypt. It
 * is the reverse of PacketStringConverter, and a CryptoException from the codec propagates
 * unchanged.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

import java.io.Serializable;

public class DecryptPacketConverter implements Converter<EncryptedPacket, String>, Serializable {
    private final EncryptedPacketCodec cipher;

    public DecryptPacketConverter(EncryptedPacketCodec cipher) {
        this.cipher = cipher;
    }

    @Override
    public String convert(EncryptedPacket packet) throws CryptoException {
        return cipher.decrypt(packet);
    }
}
