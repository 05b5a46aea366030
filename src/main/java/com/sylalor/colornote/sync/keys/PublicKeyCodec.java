/*
 * Converts public keys to and from X.509-encoded byte arrays for the algorithm named at
 * construction.
 */
package com.sylalor.colornote.sync.keys;

import app.db.convert.Converter;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyCodec extends Converter<byte[], PublicKey> {

	private final String algorithm;
	
	public PublicKeyCodec(String algorithm) throws NoSuchAlgorithmException {
		this.algorithm = algorithm;
		// Looking up the factory here makes an unknown algorithm fail in the constructor with
		// NoSuchAlgorithmException, rather than at the first decode.
		getKeyFactory();
	}
	
	private KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
		return KeyFactory.getInstance(algorithm);
	}
	
	@Override
	public byte[] encode(PublicKey input) {
		return input.getEncoded();
	}

	@Override
	public PublicKey decode(byte[] output) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeySpec keyspec = new X509EncodedKeySpec(output);
		// A KeyFactory is fetched on every decode rather than kept in a field. Bytes that are not
		// an X.509 key for this algorithm fail with InvalidKeySpecException.
		KeyFactory keyFactory = getKeyFactory();
		PublicKey key = keyFactory.generatePublic(keyspec);
		return key;
	}
	
}
