/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here): the product type whose purchases are queried.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
