/*
 * Stand-in for the Play Billing Library 1.x listener of the same name (not served here); see
 * BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
