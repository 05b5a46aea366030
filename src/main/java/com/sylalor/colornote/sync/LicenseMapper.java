/*
 * Maps an AccountState to a flat map. The common fields are written straight into the same map,
 * hidden is stored as the integer 1 or 0, and the license is nested under "license" through
 * LicensePurchasedMapper.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.license.ProductIdParser;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.license2.LicensePurchasedMapper;

import java.util.Map;

public class LicenseMapper extends MapBasedConverter<AccountState> {
	private final AccountStateCommonMapper commonMapper = new AccountStateCommonMapper();
	private final LicensePurchasedMapper licenseMapper = new LicensePurchasedMapper(
			new ProductIdParser("com.sylalor.colornote"));

	@Override
	public void fill(AccountState data, Map<String, Object> out) {
		commonMapper.fill(data.common, out);
		putRaw(out, "hidden", data.hidden ? 1 : 0);
		putConverted(out, "license", data.license, licenseMapper);
	}

	@Override
	public AccountState decode(Map<String, Object> in) throws SyncException2 {
		final AccountStateCommon commonState = commonMapper.decode(in);
		final Number hidden = getTyped(in, "hidden", Number.class);
		// A missing or zero value gives false, and any other number gives true, so 2 decodes as
		// true.
		final boolean hiddenValue = hidden != null && hidden.intValue() != 0;
		final LicensePurchased license = getConverted(in, "license", licenseMapper);
		return new AccountState(commonState, hiddenValue, license);
	}
}
