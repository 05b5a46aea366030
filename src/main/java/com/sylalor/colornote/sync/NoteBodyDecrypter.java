/*
 * Converter from an encrypted NoteBody to a plain one; the same DecryptPacketConverter handles
 * both the title and the content.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

import java.io.Serializable;

/**
 * Decrypts the title and body of a note. The encrypted flag and the modified time are copied
 * unchanged.
 */
public class NoteBodyDecrypter implements Converter<NoteBody<EncryptedPacket>, NoteBody<String>>,
		Serializable {
	/**
	 * Because this class is Serializable, serializing it also serializes this field.
	 */
	private final DecryptPacketConverter decryptor;

	public NoteBodyDecrypter(DecryptPacketConverter decryptor) {
		super();
		this.decryptor = decryptor;
	}

	/**
	 * A CryptoException from either field fails the whole conversion.
	 */
	@Override
	public NoteBody<String> convert(NoteBody<EncryptedPacket> data) throws CryptoException {
		// The title is decrypted first; if that throws, the content is never attempted.
		final String title = decryptor.convert(data.title);
		final String body = decryptor.convert(data.content);
		return new NoteBody<String>(title, body, data.locked, data.modified);
	}
}
