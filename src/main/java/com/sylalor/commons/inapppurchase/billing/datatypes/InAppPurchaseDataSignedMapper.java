/*
 * Converts InAppPurchaseDataSigned to and from a map under the keys item, signature and
 * purchaseData. Unlike the other mappers here, decode reads every field with getTyped and declares
 * no checked exception.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class InAppPurchaseDataSignedMapper extends MapBasedConverter<InAppPurchaseDataSigned> {

    @Override
    public void fill(InAppPurchaseDataSigned v, Map<String, Object> map) {
        map.put("item", v.item);
        map.put("signature", v.signature);
        map.put("purchaseData", v.purchaseData);
    }

    @Override
    public InAppPurchaseDataSigned decode(Map<String, Object> data) {
        InAppPurchaseDataSigned v = new InAppPurchaseDataSigned();
        v.item = getTyped(data, "item", String.class);
        v.signature = getTyped(data, "signature", String.class);
        v.purchaseData = getTyped(data, "purchaseData", String.class);

        return v;
    }
}
