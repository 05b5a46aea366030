/*
 * Converts LicenseAPIError to and from a map with the keys code and message.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class LicenseAPIErrorMapper extends MapBasedConverter<LicenseAPIError> {
    @Override
    public void fill(LicenseAPIError v, Map<String, Object> map) {
        map.put("code", v.code);
        map.put("message", v.message);
    }

    @Override
    public LicenseAPIError decode(Map<String, Object> data) throws SyncException2 {
        LicenseAPIError v = new LicenseAPIError();
        // Any Number is accepted and cut to int, so a Long or Double code decodes; message goes
        // through getTyped.
        v.code = requireTyped(data, "code", Number.class).intValue();
        v.message = getTyped(data, "message", String.class);

        return v;
    }
}
