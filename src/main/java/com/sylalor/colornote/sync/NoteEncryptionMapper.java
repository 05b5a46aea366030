package com.sylalor.colornote.sync;

import com.sylalor.colornote.util.converter.Converter;

import java.io.Serializable;

/**
 * Decrypts the title and body of a note. The encrypted flag and the modified time are copied
 * unchanged.
 */
public class NoteEncryptionMapper implements Converter<Tag<EncryptedPacket>, Tag<String>>,
		Serializable {
	private final DecryptPacketConverter decryptor;

	public NoteEncryptionMapper(DecryptPacketConverter decryptor) {
		super();
		this.decryptor = decryptor;
	}

	/**
	 * A CryptoException from either field fails the whole conversion.
	 */
	@Override
	public Tag<String> convert(Tag<EncryptedPacket> data) throws CryptoException {
		final String title = decryptor.fromRaw(data.title);
		final String body = decryptor.fromRaw(data.note);
		return new Tag<String>(title, body, data.encrypted, data.modified);
	}
}
