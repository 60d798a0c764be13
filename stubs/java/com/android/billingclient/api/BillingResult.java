/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here): the result code of a call (debug message: the code).
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    /**
     * No newBuilder here, unlike the real class; only this package makes results.
     */
    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "response code " + responseCode;
    }
}
