/*
 * Local, not server, error: the message names the account id, so id 7 gives "local account 7
 * exists".
 */
package com.sylalor.colornote.sync.errors;

/**
 * A sign-up was asked for while a local account already exists.
 */
public class UnexpectedLocalAccountException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnexpectedLocalAccountException(long accountId) {
        super("local account " + accountId + " exists");
    }
}
