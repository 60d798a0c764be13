/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here): a product the account owns (PlayStore).
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public final class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken) {
        skus.add(productId);
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here; the real state can also be PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
