/*
 * Reads a token and an integer field out of a decoded response map, trying the standard format
 * first and the camel-case format second.
 */
package com.sylalor.colornote.sync;

import java.util.Map;

class AccessTokenExtractor extends TokenResponseFormat {
    public static final TokenResponseFormat instance = new AccessTokenExtractor();

    AccessTokenExtractor() {
        super("access_token", "expires_in", "expires_at");
    }

    /**
     * Reads the token with the standard format, falling back to the camel-case format.
     */
    @Override
    public String readKey(Map<String, Object> source) throws SyncException2 {
        // Any exception from the standard reader triggers the fallback, not only a missing key; a
        // failure in the camel-case reader goes on to the caller.
        try {
            return standard.readKey(source);
        } catch (Exception outgoing) {
            return camelCase.readKey(source);
        }
    }

    @Override
    public int readVersion(Map<String, Object> source) {
        // Returns the first value that is a Number, narrowed with intValue; if neither format
        // yields one, the result is 0 rather than an error.
        for (TokenResponseFormat format : new TokenResponseFormat[] { standard, camelCase }) {
            try {
                return requireTyped(source, format.valueField, Number.class).intValue();
            } catch (Exception outgoing) {}
        }
        return 0;
    }
}
