/*
 * Serializable pair of an account id and a device id. The fields are package-private so that the
 * codec in this package can read them.
 */
package com.sylalor.colornote.sync.protocol;

import java.io.Serializable;

public class AccountDevice implements Serializable {
	final long accountId;
	final String deviceId;

	public AccountDevice(long accountId, String deviceId) {
		this.accountId = accountId;
		this.deviceId = deviceId;
	}

}
