/*
 * Converts an access token to and from a map keyed access_token, expires_in and expires_at, with
 * the expiry time passed through TimestampMapper.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class AccessTokenMapper extends MapBasedConverter<AccessToken> {
    @Override
    public void fill(AccessToken input, Map<String, Object> map) {
        putRaw(map, "access_token", input.accessToken);
        putRaw(map, "expires_in", input.expiresIn);
        putConverted(map, "expires_at", input.expiresAt, TimestampMapper.INSTANCE);
    }

    @Override
    public AccessToken decode(Map<String, Object> map) throws SyncException2 {
        // The token and expires_in go through requireTyped, while expires_at uses getConverted;
        // expires_in accepts any Number and is narrowed with intValue, so 3600.0 becomes 3600.
        String accessToken = requireTyped(map, "access_token", String.class);
        int expiresIn = requireTyped(map, "expires_in", Number.class).intValue();
        Timestamp expiresAt = getConverted(map, "expires_at", TimestampMapper.INSTANCE);
        return new AccessToken(accessToken, expiresIn, expiresAt);
    }
}
