/*
 * Uses the same email and password map layout but writes entries with map.put. Decoding reads both
 * values and hands them to the overridable create, which lets subclasses decide how the
 * EmailCredential is built.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

class CredentialsMapper extends MapBasedConverter<EmailCredential> {
	static {
		// an instance is created when the class loads; it is not kept
		new CredentialsMapper();
	}

	/**
	 * The map argument is unused here; it is passed so that overrides can read extra entries.
	 */
	public EmailCredential create(String email, String password, Map<String, Object> map) {
		return new EmailCredential(email, password);
	}

	@Override
	public void fill(EmailCredential data, Map<String, Object> map) {
		map.put("email", data.email);
		map.put("password", data.password);
	}

	@Override
	public EmailCredential decode(Map<String, Object> map) throws SyncException2 {
		String email = requireTyped(map, "email", String.class);
		String password = getTyped(map, "password", String.class);
		return create(email, password, map);
	}
}
