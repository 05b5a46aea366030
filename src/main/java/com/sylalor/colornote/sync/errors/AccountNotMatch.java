/*
 * Checked exception made from a JSON-RPC error: the server's message becomes its message and the
 * RPC error its cause; Listener receives it in callbacks.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 440: the credentials belong to another account than the one named.
 */
public class AccountNotMatch extends Exception {
    private static final long serialVersionUID = 1L;

    public AccountNotMatch(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(AccountNotMatch e);
    }
}
