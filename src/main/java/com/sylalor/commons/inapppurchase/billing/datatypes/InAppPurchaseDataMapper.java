/*
 * Converts InAppPurchaseData to and from a string-keyed map. fill writes all eight purchase fields
 * under keys named after them, and decode reads the same keys back into a new object.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class InAppPurchaseDataMapper extends MapBasedConverter<InAppPurchaseData> {
    @Override
    public void fill(InAppPurchaseData v, Map<String, Object> map) {
        map.put("autoRenewing", v.autoRenewing);
        map.put("developerPayload", v.developerPayload);
        map.put("orderId", v.orderId);
        map.put("packageName", v.packageName);
        map.put("productId", v.productId);
        map.put("purchaseState", v.purchaseState);
        map.put("purchaseTime", v.purchaseTime);
        map.put("purchaseToken", v.purchaseToken);
    }

    @Override
    public InAppPurchaseData decode(Map<String, Object> data) throws SyncException2 {
        InAppPurchaseData v = new InAppPurchaseData();
        // developerPayload is the only field read with getTyped; every other field goes through
        // requireTyped.
        v.autoRenewing = requireTyped(data, "autoRenewing", Boolean.class);
        v.developerPayload = getTyped(data, "developerPayload", String.class);
        v.orderId = requireTyped(data, "orderId", String.class);
        v.packageName = requireTyped(data, "packageName", String.class);
        v.productId = requireTyped(data, "productId", String.class);
        // Read as Number and then narrowed, so a Long purchaseState or an Integer purchaseTime
        // still decodes; a value of 1.7 would become 1.
        v.purchaseState = requireTyped(data, "purchaseState", Number.class).intValue();
        v.purchaseTime = requireTyped(data, "purchaseTime", Number.class).longValue();
        v.purchaseToken = requireTyped(data, "purchaseToken", String.class);

        return v;
    }
}
