package com.sylalor.colornote.sync;

import java.util.Map;

/**
 * Reads token responses from the primary format first, then from the fallback format.
 */
class TokenResponseMapper extends TokenResponseFormat {
	public static final TokenResponseFormat instance = new TokenResponseMapper();
	private TokenResponseMapper() {
		super("access_token", "expires_in", "expires_at", "refresh_token");
	}

	@Override
	public String getAccessToken(Map<String, Object> map) throws SyncException2 {
		try {
			return primary.getAccessToken(map);
		} catch (Exception e) {
			return fallback.getAccessToken(map);
		}
	}

	@Override
	public int getExpiresIn(Map<String, Object> map) {
		try {
			return requireTyped(map, primary.expiresInKey, Number.class).intValue();
		} catch (Exception e1) {
			try {
				return requireTyped(map, fallback.expiresInKey, Number.class).intValue();
			} catch (Exception e2) {
				return 0;
			}
		}
	}

	@Override
	public String getRefreshToken(Map<String, Object> map) {
		try {
			return requireTyped(map, primary.refreshTokenKey, String.class);
		} catch (Exception e1) {
			try {
				return requireTyped(map, fallback.refreshTokenKey, String.class);
			} catch (Exception e2) {
				return null;
			}
		}
	}
}
