/*
 * Maps a ColornoteToken to a map that holds only its token under access_token, and back, reading
 * the string with requireTyped.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class AuthTokenMapper extends MapBasedConverter<ColornoteToken> {
    @Override
    public void fill(ColornoteToken input, Map<String, Object> map) {
        putRaw(map, "access_token", input.token);
    }

    @Override
    public ColornoteToken decode(Map<String, Object> map) throws SyncException2 {
        String accessToken = requireTyped(map, "access_token", String.class);
        return new ColornoteToken(accessToken);
    }
}
