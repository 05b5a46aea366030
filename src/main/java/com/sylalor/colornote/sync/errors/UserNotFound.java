/*
 * Checked wrapper of a JSON-RPC error; every e-mail and external login listener extends its
 * Listener to receive it.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 445: no account has the given identity.
 */
public class UserNotFound extends Exception {
    private static final long serialVersionUID = 1L;

    public UserNotFound(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(UserNotFound e);
    }
}
