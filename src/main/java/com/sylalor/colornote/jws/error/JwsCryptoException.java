/*
 * Checked error that wraps a failure thrown by the platform signature classes.
 */
package com.sylalor.colornote.jws.error;

public class JwsCryptoException extends Exception {

	public JwsCryptoException(Throwable throwable) {
		super(throwable);
	}

}
