/*
 * Checked wrapper of a JSON-RPC error, taking the server's error message as its message and the
 * error as its cause, with a Listener for callbacks.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 448: the server no longer serves this client version.
 */
public class UnsupportedClientVersion extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedClientVersion(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(UnsupportedClientVersion e);
    }
}
