// Stand-in for Google Play Billing's BillingClientStateListener (the Play billing service is not here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
