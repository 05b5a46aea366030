/*
 * Turns a plain-text note body into an encrypted one. Title and content are encrypted separately,
 * each into its own packet; the locked flag and the modified time are copied as they are.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

import java.io.Serializable;

public class EncryptPacketConverter implements Converter<NoteBody<String>, NoteBody<EncryptedPacket>>,
        Serializable {
    private final PacketStringConverter packetConverter;

    public EncryptPacketConverter(PacketStringConverter packetConverter) {
        this.packetConverter = packetConverter;
    }

    @Override
    public NoteBody<EncryptedPacket> convert(NoteBody<String> m) throws CryptoException {
        // The title is encrypted first, so if it throws a CryptoException the content is never
        // attempted.
        EncryptedPacket title = packetConverter.convert(m.title);
        EncryptedPacket content = packetConverter.convert(m.content);
        return new NoteBody<>(title, content, m.locked, m.modified);
    }
}
