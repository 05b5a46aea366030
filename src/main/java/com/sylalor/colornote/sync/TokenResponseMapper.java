/*
 * Reads token responses whose fields follow either the standard or the camelCase layout inherited
 * from TokenResponseFormat, trying standard first. Only one instance exists because the
 * constructor is private.
 */
package com.sylalor.colornote.sync;

import java.util.Map;

class TokenResponseMapper extends TokenResponseFormat {
	public static final TokenResponseFormat instance = new TokenResponseMapper();
	private TokenResponseMapper() {
		super("access_token", "expires_in", "expires_at");
	}

	@Override
	public String readKey(Map<String, Object> map) throws SyncException2 {
		try {
			return standard.readKey(map);
		} catch (Exception e) {
			return camelCase.readKey(map);
		}
	}

	@Override
	public int readVersion(Map<String, Object> map) {
		try {
			return requireTyped(map, standard.valueField, Number.class).intValue();
		} catch (Exception e1) {
			try {
				return requireTyped(map, camelCase.valueField, Number.class).intValue();
			} catch (Exception e2) {
				return 0;
			}
		}
	}

	/**
	 * Tries "refresh_token", then "refreshToken", and returns null if neither is a string.
	 */
	public String getRefreshToken(Map<String, Object> map) {
		try {
			return requireTyped(map, "refresh_token", String.class);
		} catch (Exception e1) {
			try {
				return requireTyped(map, "refreshToken", String.class);
			} catch (Exception e2) {
				return null;
			}
		}
	}
}
