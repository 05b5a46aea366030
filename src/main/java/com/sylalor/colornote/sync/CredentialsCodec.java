/*
 * Maps an EmailCredential to and from a map under the keys "email" and "password". Decoding
 * requires the email but reads the password with getTyped rather than requireTyped.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class CredentialsCodec extends MapBasedConverter<EmailCredential> {
	public CredentialsCodec() {
	}

	@Override
	public void fill(EmailCredential data, Map<String, Object> map) {
		putRaw(map, "email", data.email);
		putRaw(map, "password", data.password);
	}

	@Override
	public EmailCredential decode(Map<String, Object> map) throws SyncException2 {
		final String email = requireTyped(map, "email", String.class);
		final String password = getTyped(map, "password", String.class);
		return new EmailCredential(email, password);
	}
}
