/*
 * Checked wrapper of a JSON-RPC error: the message comes from the server, the error itself is the
 * cause, and Listener lets callbacks receive it.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

/**
 * JSON-RPC error 447: the server rebuilt the account's repository; the client must check everything in again.
 */
public class RepositoryRebuildRequired extends Exception {
    private static final long serialVersionUID = 1L;

    public RepositoryRebuildRequired(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
    }

    public interface Listener {
        void onError(RepositoryRebuildRequired e);
    }
}
