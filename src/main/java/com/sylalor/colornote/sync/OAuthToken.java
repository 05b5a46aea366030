/*
 * Package-private base for OAuth-style tokens. It extends SyncPayload, so a token can be used
 * wherever a SyncPayload is expected, for example as Authentication credentials.
 */
package com.sylalor.colornote.sync;

/**
 * An access token with its lifetime in seconds and the time it expires; only the expiry is
 * mutable.
 */
class OAuthToken extends SyncPayload {
    public final String accessToken;
    public final int expiresIn;
    public Timestamp expiresAt;

    OAuthToken(String accessToken, int expiresIn, Timestamp expiresAt) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.expiresAt = expiresAt;
    }
}
