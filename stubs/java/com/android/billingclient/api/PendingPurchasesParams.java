/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here): the pending purchases setting (accepted, no pending purchase ever comes).
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        /**
         * Unlike the real build, this one does not require enableOneTimeProducts.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
