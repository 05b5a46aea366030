/*
 * Contract for turning a signed JWS string into its payload text, throwing a checked exception
 * when format, crypto or signature checks fail.
 */
package com.sylalor.colornote.jws.api;

import com.sylalor.colornote.jws.error.InvalidJwsException;
import com.sylalor.colornote.jws.error.JwsFormatException;
import com.sylalor.colornote.jws.error.JwsCryptoException;

import java.security.SignatureException;

public interface JwsVerifier {
	String verify(String jwt) throws InvalidJwsException, JwsFormatException, JwsCryptoException, SignatureException;
}
