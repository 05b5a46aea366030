// Stand-in for Google Play Billing's SkuDetails (the Play billing service is not here): a product
// known by its id only.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
