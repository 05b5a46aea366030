/*
 * Holds one purchased subscription license as an immutable, serializable value: product, account,
 * expiry in epoch milliseconds, optional purchase data and state codes, and a license state. The
 * fields are package-private so LicensePurchasedMapper can write them out directly. The accessors
 * derive a Timestamp for the expiry, and isExpired checks that expiry against the current clock.
 */
package com.sylalor.colornote.license2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.billing.BillingService;

import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.TimestampMapper;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseState;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuId;

import java.io.Serializable;

public class LicensePurchased implements BillingService, Serializable {
    final long accountId;
    final @Nullable InAppPurchaseData inAppPurchaseData;
    final @Nullable Integer paymentState;

    final @Nullable Integer consumptionState;

    final long expiryTimeMillis;
    final @NonNull SkuId product;
    final String productCategory;
    final String productVariation;

    final @NonNull LicenseState licenseState;

    public LicensePurchased(@NonNull SkuId product,
                            String productCategory,
                            String productVariation,
                            long accountId,
                            long expiryTimeMillis,
                            @Nullable InAppPurchaseData inAppPurchaseData,
                            @Nullable Integer paymentState,
                            @Nullable Integer consumptionState,
                            @NonNull LicenseState licenseState) {

        this.product = product;
        this.productVariation = productVariation;
        this.productCategory = productCategory;
        this.accountId = accountId;
        this.expiryTimeMillis = expiryTimeMillis;
        this.inAppPurchaseData = inAppPurchaseData;
        this.paymentState = paymentState;
        this.consumptionState = consumptionState;

        this.licenseState = licenseState;
    }

    public long getAccountId() {
        return accountId;
    }

    public Timestamp getExpiryTime() {
        // Builds a new Timestamp from the stored milliseconds on each call.
        return new Timestamp(expiryTimeMillis);
    }

    public SkuId getProduct() {
        return product;
    }

    public boolean isExpired() {
        long current = System.currentTimeMillis();
        // Uses the device wall clock and a strict comparison, so the license still counts as valid
        // at the exact expiry millisecond. For example, with expiry 1000, a clock of 1000 gives
        // false and 1001 gives true.
        return current > expiryTimeMillis;
    }

    @Override
    public String toString() {
        // The expiry is formatted through TimestampMapper instead of printing raw milliseconds.
        // licenseState is not part of this text.
        return String.format(
            "LicensePurchased("
                + "productId=%s "
                + "productCategory=%s "
                + "productVariation=%s "
                + "accountId=%s "
                + "expiryTime=%s "
                + "inAppPurchaseData=%s "
                + "paymentState=%s "
                + "consumptionState=%s"
                + ")",
            product,
            productCategory,
            productVariation,
            accountId,
            TimestampMapper.INSTANCE.format(getExpiryTime()),
            inAppPurchaseData,
            paymentState,
            consumptionState);
    }

}
