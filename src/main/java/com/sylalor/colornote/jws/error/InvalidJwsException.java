/*
 * Checked error for a JWS string that cannot be parsed or accepted.
 */
package com.sylalor.colornote.jws.error;

public class InvalidJwsException extends Exception {

	public InvalidJwsException(String message) {
		super(message);
	}
}
