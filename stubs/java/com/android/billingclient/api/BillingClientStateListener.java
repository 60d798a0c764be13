/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here): the connection listener.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
