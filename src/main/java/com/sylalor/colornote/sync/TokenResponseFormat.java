package com.sylalor.colornote.sync;

import java.util.Map;

/**
 * Builds AccessToken from token responses using the configured key names; a null name means
 * that key is not read.
 */
class TokenResponseFormat extends RecordConverter<AccessToken> {
    static {
        // a format without an expires_at key; the instance is not kept
        new TokenResponseFormat(
            "access_token",
            "expires_in",
            null);
    }

    public static final TokenResponseFormat standard = new TokenResponseFormat(
        "access_token",
        "expires_in",
        "expires_at");
    public static final TokenResponseFormat camelCase = new TokenResponseFormat(
        "accessToken",
        "expiresIn",
        null);

    TokenResponseFormat(String atName, String expIn, String expAt) {
        super(atName, expIn, expAt);
    }

    @Override
    public AccessToken create(String credentials, int validSec,
            Timestamp expireAt, Map<String, Object> bundle) {
        return new AccessToken(credentials, validSec, expireAt);
    }
}
