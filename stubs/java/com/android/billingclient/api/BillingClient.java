/*
 * Stand-in for the Google Play Billing client 8 (com.android.billingclient:billing; billing is
 * not rebuilt here). The Play Store's side is PlayStore beside it; every answer comes later on the
 * main looper, as the service's do, never inside the call.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    // The client's other codes, used by this stand-in only.
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;
    // FeatureType.PRODUCT_DETAILS, the one feature this client supports.
    private static final String PRODUCT_DETAILS = "fff";

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * build checks nothing, while the real build throws IllegalArgumentException without a
         * listener or without enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * ready comes from PlayStore.available when the posted task runs, and
     * onBillingServiceDisconnected is never called here, unlike the real client, which calls it
     * when the service connection is lost.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = PlayStore.available;
            stateListener.onBillingSetupFinished(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready)
            return new BillingResult(SERVICE_DISCONNECTED);
        return new BillingResult(PRODUCT_DETAILS.equals(feature) ? BillingResponseCode.OK : FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            // Unknown or non-INAPP products are dropped silently, while the real
            // QueryProductDetailsResult also lists them as unfetched products.
            ProductDetails details = PlayStore.catalogue.get(p.productId);
            if (ready && details != null && ProductType.INAPP.equals(p.productType))
                found.add(details);
        }
        int code = ready ? BillingResponseCode.OK : SERVICE_DISCONNECTED;
        main.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(code), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> owned = new ArrayList<>();
        if (ready && ProductType.INAPP.equals(params.productType))
            owned.addAll(PlayStore.owned);
        int code = ready ? BillingResponseCode.OK : SERVICE_DISCONNECTED;
        main.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(code), owned));
    }

    /** The user's answer comes later through the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens: the outcome is fixed at this call by PlayStore.payNext, where
        // the real client waits for the user's answer.
        String id = params.productDetailsParamsList != null
                ? params.productDetailsParamsList.get(0).productDetails.getProductId() : params.skuDetails.getSku();
        int code;
        List<Purchase> bought = null;
        if (!ready)
            code = SERVICE_DISCONNECTED;
        else if (!PlayStore.catalogue.containsKey(id))
            code = ITEM_UNAVAILABLE;
        else if (PlayStore.find(id) != null)
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        else if (PlayStore.payNext) {
            PlayStore.payNext = false;
            code = BillingResponseCode.OK;
            bought = new ArrayList<>();
            bought.add(PlayStore.own(id));
        } else
            code = BillingResponseCode.USER_CANCELED;
        int answer = code;
        List<Purchase> purchases = bought;
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(answer), purchases));
        return new BillingResult(code == SERVICE_DISCONNECTED || code == ITEM_UNAVAILABLE ? code : BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase p = ready ? PlayStore.byToken(params.purchaseToken) : null;
        if (p != null)
            PlayStore.owned.remove(p);
        int code = !ready ? SERVICE_DISCONNECTED : p != null ? BillingResponseCode.OK : ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase p = ready ? PlayStore.byToken(params.purchaseToken) : null;
        if (p != null)
            p.acknowledged = true;
        int code = !ready ? SERVICE_DISCONNECTED : p != null ? BillingResponseCode.OK : ITEM_NOT_OWNED;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }
}
