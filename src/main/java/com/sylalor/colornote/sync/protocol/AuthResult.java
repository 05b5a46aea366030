/*
 * Serializable outcome of authentication, made of account state, device state and a free-form
 * attribute map, all exposed as public final fields.
 */
package com.sylalor.colornote.sync.protocol;

import com.sylalor.colornote.sync.AccountStateCommon;
import com.sylalor.colornote.sync.DeviceState;

import java.io.Serializable;
import java.util.Map;

public class AuthResult implements Serializable {
	
	public final AccountStateCommon account;
	public final DeviceState device;
	public final Map<String, Object> attributes;
	
	public AuthResult(AccountStateCommon account, DeviceState device, Map<String, Object> attributes) {
		this.account = account;
		this.device = device;
		this.attributes = attributes;
	}
	
	@Override
	public String toString() {
		// Each part is printed through its own toString, so with an empty attribute map the output
		// ends in "{})".
		return String.format("AuthResult(%s %s %s)", account, device, attributes);
	}
}
