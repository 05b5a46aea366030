/*
 * Checked wrapper of a JSON-RPC error that also reads a suggested AccountType from the error data,
 * once at construction, and exposes it through getAuthSuggest.
 */
package com.sylalor.colornote.sync.errors;

import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

import java.util.Map;

/**
 * JSON-RPC error 444: wrong password. The error data may name, under "auth_suggest", the
 * authority the account was registered with.
 */
public class PasswordNotMatch extends Exception {
    private static final long serialVersionUID = 1L;

    private final AccountType authSuggest;

    public PasswordNotMatch(JsonRpcErrorException e) {
        super(e.getErrorMessage(), e);
        AccountType suggest = null;
        if (e.getData() instanceof Map) {
            Object authority = ((Map<?, ?>) e.getData()).get("auth_suggest");
            for (AccountType type : AccountType.values()) {
                // Each AccountType's authority is compared with the data value. When the data is
                // not a Map or nothing matches, suggest stays null; the loop has no break, so a
                // later match replaces an earlier one.
                if (type.authority.equals(authority)) {
                    suggest = type;
                }
            }
        }
        this.authSuggest = suggest;
    }

    /** The authority to sign in with instead, or null when the server named none. */
    public AccountType getAuthSuggest() {
        return authSuggest;
    }

    public interface Listener {
        void onError(PasswordNotMatch e);
    }
}
