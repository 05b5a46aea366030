/*
 * Checked wrapper of a JSON-RPC error, carrying the server message and the error as cause; both
 * sign-up listeners extend its Listener.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 441: the sign-up identity already belongs to an account.
 */
public class AlreadyInUse extends Exception {
    private static final long serialVersionUID = 1L;

    public AlreadyInUse(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(AlreadyInUse e);
    }
}
