/*
 * Converts LicensePurchased to and from a string-keyed map. fill writes the product id, expiry,
 * account, verified purchase data, and the payment, consumption and license state codes. It does
 * not write the category or variation. decode rebuilds those two from the product id through
 * ProductIdParser, and rejects the map if either is absent. The key names in fill and decode must
 * stay identical.
 */
package com.sylalor.colornote.license2;

import androidx.annotation.NonNull;

import app.db.convert.MapBasedConverter;
import app.sync.error.SyncMessageException;

import com.sylalor.colornote.license.ProductIdParser;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataMapper;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseState;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuId;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuType;

import java.util.Map;

public class LicensePurchasedMapper extends MapBasedConverter<LicensePurchased> {
    private final InAppPurchaseDataMapper inAppPurchaseDataMapper = new InAppPurchaseDataMapper();

    private final ProductIdParser productIdParser;

    public LicensePurchasedMapper(ProductIdParser productIdParser) {
        this.productIdParser = productIdParser;
    }

    @Override
    public void fill(@NonNull LicensePurchased license, @NonNull Map<String, Object> data) {
        // Only the identifier string is stored. The SKU type is not saved and is fixed again on
        // decode.
        putRaw(data, "productId", license.product.identifier);
        putRaw(data, "expiryTimeMillis", license.expiryTimeMillis);
        putRaw(data, "accountId", license.accountId);

        putConverted(data, "inAppPurchaseDataVerified", license.inAppPurchaseData, inAppPurchaseDataMapper);
        putRaw(data, "paymentStateCode", license.paymentState);
        putRaw(data, "consumeStateCode", license.consumptionState);

        putRaw(data, "licenseStateCode", license.licenseState.code);
    }

    @Override
    @NonNull
    public LicensePurchased decode(@NonNull Map<String, Object> data)
        throws SyncException2, SyncMessageException {

        String productId = requireTyped(data, "productId", String.class);
        // Every decoded license is typed as a subscription, whatever was stored.
        SkuType productType = SkuType.SUBSCRIPTION;

        // The parser's map must contain "category" and "variation" entries. A missing one becomes
        // null and makes decode throw SyncException2 below.
        Map<String, String> parts = productIdParser.parseProductId(productId);
        String productCategory = parts.get("category");
        String productVariation = parts.get("variation");

        if (productCategory == null) {
            throw new SyncException2("Unexpected null productCategory");
        }
        if (productVariation == null) {
            throw new SyncException2("Unexpected null productVariation");
        }

        // Reading as Number accepts any numeric type the map holds, such as Integer, Long or
        // Double, and narrows it with longValue. For example, a Double of 1.5 would become 1.
        long expiryTimeMillis = requireTyped(data, "expiryTimeMillis", Number.class).longValue();
        long accountId = requireTyped(data, "accountId", Number.class).longValue();

        InAppPurchaseData inAppPurchaseData = requireConverted(data, "inAppPurchaseDataVerified", inAppPurchaseDataMapper);

        Number paymentState = getTyped(data, "paymentStateCode", Number.class);
        Number consumptionState = getTyped(data, "consumeStateCode", Number.class);

        // These two codes are optional: an absent value stays null, and only a present one is
        // narrowed to int.
        Integer paymentStateValue = (paymentState != null)
            ? paymentState.intValue()
            : null;
        Integer consumptionStateValue = (consumptionState != null)
            ? consumptionState.intValue()
            : null;

        LicenseState licenseState =
            LicenseState.fromCode(requireTyped(data, "licenseStateCode", Number.class).intValue());

        return new LicensePurchased(
            new SkuId(productType, productId),
            productCategory,
            productVariation,
            accountId,
            expiryTimeMillis,
            inAppPurchaseData,
            paymentStateValue,
            consumptionStateValue,
            licenseState
        );
    }
}
