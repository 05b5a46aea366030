/*
 * Drops the password: fill writes only the email, and create builds the credential from the email
 * alone. The inherited decode still reads the password and then discards it.
 */
package com.sylalor.colornote.sync;

import java.util.Map;

class EmailOnlyCredentialsMapper extends CredentialsMapper {
	static final CredentialsMapper instance = new EmailOnlyCredentialsMapper();

	public EmailCredential create(String email, String password, Map<String, Object> map) {
		return new EmailCredential(email);
	}

	@Override
	public void fill(EmailCredential data, Map<String, Object> map) {
		map.put("email", data.email);
	}
}
