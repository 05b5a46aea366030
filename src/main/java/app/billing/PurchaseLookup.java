/*
 * Looks up purchase data by product id and reports failure as SyncCauseException.
 */
package app.billing;

import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

public interface PurchaseLookup {
    InAppPurchaseData lookup(String productId) throws SyncCauseException;
}
