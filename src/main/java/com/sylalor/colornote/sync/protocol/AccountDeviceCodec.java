/*
 * Converts an AccountDevice to and from a map keyed by account_id and device_id.
 */
package com.sylalor.colornote.sync.protocol;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class AccountDeviceCodec extends MapBasedConverter<AccountDevice> {

	@Override
	public void fill(AccountDevice accountDevice, Map<String, Object> map) {
		putRaw(map, "account_id", accountDevice.accountId);
		putRaw(map, "device_id", accountDevice.deviceId);
	}

	@Override
	public AccountDevice decode(Map<String, Object> map)
			throws SyncException2 {
		// Both keys are required. account_id accepts any Number, so a number decoded as Integer or
		// Double still yields a long.
		long accountId = requireTyped(map, "account_id", Number.class).longValue();
		String deviceId = requireTyped(map, "device_id", String.class);
		return new AccountDevice(accountId, deviceId);
	}

}
