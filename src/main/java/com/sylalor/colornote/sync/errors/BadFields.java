/*
 * Checked wrapper of a JSON-RPC error; its message is the server's error message and its cause the
 * error itself.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 442: the request has missing or malformed fields.
 */
public class BadFields extends Exception {
    private static final long serialVersionUID = 1L;

    public BadFields(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(BadFields e);
    }
}
