/*
 * Checked wrapper of a JSON-RPC error, keeping the server message and the error as cause; the
 * external sign-in, sign-up and re-login listeners extend its Listener.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 443: the external provider refused the access token.
 */
public class ExternalAuthFailed extends Exception {
    private static final long serialVersionUID = 1L;

    public ExternalAuthFailed(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(ExternalAuthFailed e);
    }
}
