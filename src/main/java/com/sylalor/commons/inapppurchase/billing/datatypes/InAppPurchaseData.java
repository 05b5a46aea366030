/*
 * Serializable holder for one purchase, with public fields and no behaviour.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import java.io.Serializable;

/**
 * The purchase record that the store signs, field for field as InAppPurchaseDataMapper reads it.
 */
public class InAppPurchaseData implements Serializable {
    /**
     * A boxed Boolean, so a missing value can stay null, unlike the primitive fields, which
     * default to 0.
     */
    public Boolean autoRenewing;
    public String developerPayload;
    public String orderId;
    public String packageName;
    public String productId;
    public int purchaseState;
    public long purchaseTime;
    public String purchaseToken;
}
