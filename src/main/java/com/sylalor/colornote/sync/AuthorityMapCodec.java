/*
 * Converts maps keyed by authority strings to and from maps keyed by AccountType, passing the
 * inner string-to-string maps through unchanged.
 */
package com.sylalor.colornote.sync;

import app.db.convert.IdentityConverter;
import app.db.convert.MapConverter;
import app.db.convert.MapFactory;

import java.util.Map;

public class AuthorityMapCodec extends MapConverter<String, Map<String, String>, AccountType, Map<String, String>> {
	public AuthorityMapCodec() {
		super(MapFactory.instance, MapFactory.instance, new AuthorityStringConverter(), new IdentityConverter<Map<String, String>>());
	}
}
