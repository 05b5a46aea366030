package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

/**
 * Encodes a token record. The refresh token is stored from the record's tag field.
 */
public class TokenResponseCodec extends MapBasedConverter<TaggedSyncRecord> {
	@Override
	public void fill(TaggedSyncRecord data, Map<String, Object> map) {
		putRaw(map, "access_token", data.key);
		putRaw(map, "expires_in", data.version);
		putConverted(map, "expires_at", data.payload, TimestampMapper.INSTANCE);
		putRaw(map, "refresh_token", data.tag);
	}

	@Override
	public TaggedSyncRecord decode(Map<String, Object> map) throws SyncException2 {
		final String accessToken = requireTyped(map, "access_token", String.class);
		// expires_in is required, and any Number value is truncated to an int.
		final int expiresIn = requireTyped(map, "expires_in", Number.class).intValue();
		final Timestamp expiresAt = getConverted(map, "expires_at", TimestampMapper.INSTANCE);
		final String refreshToken = getTyped(map, "refresh_token", String.class);
		return new TaggedSyncRecord(accessToken, expiresIn, expiresAt, refreshToken);
	}

}
