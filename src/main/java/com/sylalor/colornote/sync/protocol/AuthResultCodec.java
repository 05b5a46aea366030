/*
 * Converts an AuthResult to and from a map with account and device entries, each handled by its
 * own mapper.
 */
package com.sylalor.colornote.sync.protocol;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.AccountStateCommonMapper;
import com.sylalor.colornote.sync.AccountStateCommon;
import com.sylalor.colornote.sync.DeviceState;
import com.sylalor.colornote.sync.DeviceStateMapper;
import com.sylalor.colornote.sync.SyncException2;

import java.util.HashMap;
import java.util.Map;

public class AuthResultCodec extends MapBasedConverter<AuthResult> {

	private final AccountStateCommonMapper accountCodec = new AccountStateCommonMapper();
	private final DeviceStateMapper deviceCodec = new DeviceStateMapper();

	@Override
	public void fill(AuthResult entity, Map<String, Object> map) {
		putConverted(map, "account", entity.account, accountCodec);
		// attributes are not written. A round trip through fill and then decode therefore loses
		// them, and the decoded result has an empty map in their place.
		putConverted(map, "device", entity.device, deviceCodec);
	}

	@Override
	public AuthResult decode(Map<String, Object> map) throws SyncException2 {
		// Both entries are required, and decode throws SyncException2 when either one is missing
		// or cannot be converted.
		AccountStateCommon account = requireConverted(map, "account", accountCodec);
		DeviceState device = requireConverted(map, "device", deviceCodec);
		// attributes are not carried in the map, so they start out empty
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		return new AuthResult(account, device, attributes);
	}

}
