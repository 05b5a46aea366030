/*
 * Three public strings with no behaviour; purchaseData stays raw JSON text rather than a parsed
 * InAppPurchaseData.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

/**
 * A purchase as sent for exchange: the item, the purchase JSON text and its signature, unparsed.
 */
public class InAppPurchaseDataSigned {
    public String item;
    public String signature;
    public String purchaseData;
}
