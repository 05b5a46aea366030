/*
 * Wraps the PremiumBasic product codes and turns them into store product ids. Only the yearly code
 * is used: getProductIds returns that one id, or an empty list when no yearly code is set. The
 * weekly and monthly codes are not turned into ids here.
 */
package com.sylalor.colornote.license2;

import com.sylalor.colornote.util.TextUtils2;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuId;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuType;

import java.util.ArrayList;
import java.util.List;

public class ProductCatalog {
    public final PremiumBasic premiumBasic;

    /**
     * Package-private, so catalogs are built only within this package, for example by
     * ProductCatalogMapper.
     */
    ProductCatalog(PremiumBasic premiumBasic) {
        this.premiumBasic = premiumBasic;
    }

    public List<String> getProductIds() {
        List<String> results = new ArrayList<>();

        // The list therefore holds zero or one id.
        SkuId product = getYearlyProduct();
        if (product != null) {
            results.add(product.identifier);
        }

        return results;
    }

    /**
     * Returns null when no yearly code is configured; otherwise joins with dots, e.g. code "a1"
     * gives "com.sylalor.colornote.premium_basic.yearly.a1".
     */
    public SkuId getYearlyProduct() {
        String code = premiumBasic.yearly;
        if (code == null) {
            return null;
        }
        String productId = TextUtils2.join(".",
            "com.sylalor.colornote",
            "premium_basic",
            "yearly",
            code);
        return new SkuId(SkuType.SUBSCRIPTION, productId);
    }

    @Override
    public String toString() {
        return String.format(
            "ProductCatalog("
                + "premiumBasic=%s"
                + ")",
            premiumBasic);
    }
}
