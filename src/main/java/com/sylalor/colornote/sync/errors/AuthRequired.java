/*
 * Checked exception raised either from a JSON-RPC error, which keeps the server message and the
 * error as cause, or from local code with only a message and no cause.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 446, or no usable local token: the user must sign in again.
 */
public class AuthRequired extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthRequired(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public AuthRequired(String message) {
        super(message);
    }

    public interface Listener {
        void onError(AuthRequired e);
    }
}
