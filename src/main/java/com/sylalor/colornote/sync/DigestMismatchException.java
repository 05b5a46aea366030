/*
 * Crypto exception for two digests that differ, with both byte arrays rendered through
 * ByteArrayCodec in its message.
 */
package com.sylalor.colornote.sync;

import app.db.codec.ByteArrayCodec;

public class DigestMismatchException extends CryptoException {

	private static final long serialVersionUID = 7967237372271433766L;

    public DigestMismatchException(byte[] expected, byte[] actual) {
        super("expected=" + new ByteArrayCodec().encode(expected) + " actual=" + new ByteArrayCodec().encode(actual));
    }

}
