/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here): the old details of a product (this client's queries make ProductDetails only).
 */
package com.android.billingclient.api;

public final class SkuDetails {
    /**
     * No JSON constructor, unlike the real class, so every getter gives null.
     */
    private String sku;
    private String title;
    private String description;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
