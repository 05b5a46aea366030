/*
 * Checks an RS256 compact JWS string against one RSA public key and returns its decoded payload
 * text. verify passes the string to parsePayload. parsePayload splits it at the first and last
 * dots, reads the header's alg, checks the signature through verifySignature, and only then
 * decodes the payload. Encoding and JSON errors become InvalidJwsException, and a failed signature
 * surfaces as SignatureException.
 */
package com.sylalor.colornote.jws;

import android.util.Base64;

import com.sylalor.colornote.jws.api.JwsVerifier;
import com.sylalor.colornote.jws.error.InvalidJwsException;
import com.sylalor.colornote.jws.error.JwsCryptoException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MinimalJwsVerifier implements JwsVerifier {
	static {
		Logger.getLogger("ColorNote.MinimalJsonWebSignatureVerifier");
	}

	private final PublicKey publicKey;

	/**
	 * The key is stored before its algorithm is checked. A non-RSA key makes the constructor
	 * throw, so no instance holding such a key is returned.
	 */
	public MinimalJwsVerifier(PublicKey publicKey) {
		this.publicKey = publicKey;
		if (!publicKey.getAlgorithm().equals("RSA")) {
			throw new IllegalArgumentException("RSA public key is required");
		}
	}

	/**
	 * For input h.p.s, index1 and index2 are the two dots, the signed bytes are h.p, and s is the
	 * signature.
	 */
	private String parsePayload(String s) throws InvalidJwsException, JwsCryptoException, UnsupportedEncodingException, SignatureException, JSONException {
		int index1 = s.indexOf('.');
		if (index1 == -1) {
			throw new InvalidJwsException(s);
		}

		int index2 = s.lastIndexOf('.');
		if (index2 == -1) {
			throw new InvalidJwsException(s);
		}

		// Equal indexes mean there is exactly one dot, leaving no separate payload and signature.
		if (index1 == index2) {
			throw new InvalidJwsException(s);
		}

		String encodedHeader = s.substring(0, index1);

		// Flag 8 is Base64.URL_SAFE, the alphabet used by JWS segments.
		byte[] header = Base64.decode(encodedHeader, 8);

		String headerJson = new String(header, "UTF-8");
		JSONObject headerJ = new JSONObject(headerJson);
		String alg = headerJ.getString("alg");
		// Only RS256 is accepted, which matches the SHA256withRSA check below. A missing alg makes
		// getString throw JSONException, which verify reports as InvalidJwsException.
		if (!"RS256".equals(alg)) {
			throw new InvalidJwsException("Unsupported JWS algorithm: " + alg);
		}

		// The signed input is everything before the last dot, that is, the header and payload
		// segments with their dot.
		String encoded = s.substring(0, index2);
		String encodedDigest = s.substring(index2 + 1);

		boolean isValid = this.verifySignature(encoded.getBytes(), Base64.decode(encodedDigest, 8));
		if (!isValid) {
			throw new SignatureException();
		}

		// The payload is decoded only after the signature has passed. It is taken from the first
		// dot up to the last dot.
		String encodedPayload = s.substring(index1, index2);

		byte[] payload = Base64.decode(encodedPayload, 8);
		return new String(payload, "UTF-8");
	}

	/**
	 * Creates a fresh Signature on each call, so no verifier state is shared between calls.
	 * Provider and key failures are wrapped in JwsCryptoException.
	 */
	private boolean verifySignature(byte[] data, byte[] digest) throws JwsCryptoException, SignatureException {
		Signature sig;
		try {
			sig = Signature.getInstance("SHA256withRSA");
		} catch (NoSuchAlgorithmException e) {
			throw new JwsCryptoException(e);
		}
		try {
			sig.initVerify(this.publicKey);
		} catch (InvalidKeyException e) {
			throw new JwsCryptoException(e);
		}
		sig.update(data);
		return sig.verify(digest);
	}

	@Override
	public String verify(String s) throws InvalidJwsException, JwsCryptoException, SignatureException  {
		try {
			return parsePayload(s);
		} catch (UnsupportedEncodingException | JSONException e) {
			throw new InvalidJwsException(s);
		}
	}
}
