/*
 * Requires an access token and a numeric expires_in when decoding. The expiry timestamp is
 * converted through TimestampMapper, and both it and the refresh token are read with the optional
 * getters.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

/**
 * Encodes a Google token, its refresh token included.
 */
public class TokenResponseCodec extends MapBasedConverter<GoogleToken> {
	@Override
	public void fill(GoogleToken data, Map<String, Object> map) {
		putRaw(map, "access_token", data.accessToken);
		putRaw(map, "expires_in", data.expiresIn);
		putConverted(map, "expires_at", data.expiresAt, TimestampMapper.INSTANCE);
		putRaw(map, "refresh_token", data.refreshToken);
	}

	@Override
	public GoogleToken decode(Map<String, Object> map) throws SyncException2 {
		final String accessToken = requireTyped(map, "access_token", String.class);
		// intValue truncates, so a decoded 3600.0 becomes 3600.
		final int expiresIn = requireTyped(map, "expires_in", Number.class).intValue();
		final Timestamp expiresAt = getConverted(map, "expires_at", TimestampMapper.INSTANCE);
		final String refreshToken = getTyped(map, "refresh_token", String.class);
		return new GoogleToken(accessToken, expiresIn, expiresAt, refreshToken);
	}

}
