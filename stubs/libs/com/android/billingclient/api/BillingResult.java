// Stand-in for Google Play Billing's BillingResult (the Play billing service is not here).
package com.android.billingclient.api;

/**
 * Play's BillingResult also carries a debug message; this one holds only the code.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
