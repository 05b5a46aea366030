/*
 * Converts CheckoutRequestInfo to and from a map with the keys "firstcheckout" and "sync_motive".
 * decode requires both keys with Boolean and String values respectively, and the Boolean is
 * unboxed when the object is built, so the key names must stay in step with fill.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class CheckoutRequestInfoMapper extends MapBasedConverter<CheckoutRequestInfo> {

	@Override
    public void fill(CheckoutRequestInfo CheckoutRequestInfo,
    		Map<String, Object> map) {
        putRaw(map, "firstcheckout", CheckoutRequestInfo.firstCheckout);
        putRaw(map, "sync_motive", CheckoutRequestInfo.syncMotive);
    }

    @Override
    public CheckoutRequestInfo decode(Map<String, Object> map) throws SyncException2 {
    	Boolean firstCheckout = requireTyped(map, "firstcheckout", Boolean.class);
    	String syncMotive = requireTyped(map, "sync_motive", String.class);

        return new CheckoutRequestInfo(firstCheckout, syncMotive);
    }
}
