/*
 * Wraps a fixed token string that getToken returns whatever account or URI is passed. Equality is
 * by string value, and isExpired reports false for every date.
 */
package com.sylalor.colornote.sync;

import java.net.URI;
import java.util.Date;

public class ColornoteToken extends TokenBase {
    public final String token;

    public ColornoteToken(String token) {
        this.token = token;
    }

    public String getToken(String accountId, URI uri) {
        return token;
    }

    @Override
    public boolean equals(Object other) {
        return matches(other);
    }

    /**
     * Anything that is not a ColornoteToken, including null, compares unequal, because the failed
     * cast or null access is caught.
     */
    public boolean matches(Object other) {
        try {
            ColornoteToken t = (ColornoteToken) other;
            return token.equals(t.token);
        } catch (Exception ex) {
            return false;
        }
    }

    public String getHeaderName() {
        return "X-COLORNOTE-TOKEN-V1";
    }

    public boolean isExpired(Date now) {
        return false;
    }
}
