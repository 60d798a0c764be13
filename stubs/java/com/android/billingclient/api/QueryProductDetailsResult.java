/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here): the details found by a product details query.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /**
     * Found details only; real results also list unfetched products.
     */
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
