/*
 * Checked wrapper of a JSON-RPC error; its message and cause come from the RPC error, so the
 * redirection data stays reachable through the cause.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 550: the account moved; its data holds a token for a silent login.
 */
public class AccountRedirection extends Exception {
    private static final long serialVersionUID = 1L;

    public AccountRedirection(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(AccountRedirection e);
    }
}
