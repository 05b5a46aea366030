/*
 * Checked exception for encryption and decryption failures, carrying a message, a cause, or both.
 */
package com.sylalor.colornote.sync;

public class CryptoException extends Exception {
    private static final long serialVersionUID = 1956934896188416887L;

    public CryptoException(String errorMessage) {
        super(errorMessage);
    }

    public CryptoException(String string, Throwable e) {
        super(string, e);
    }

    public CryptoException(Throwable e) {
        super(e);
    }
}
