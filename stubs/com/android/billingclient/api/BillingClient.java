// Stand-in for the Play billing client: answers from the in-memory BillingStore of the app, on
// the main thread, as the real client answers from the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, List<ProductDetails> products);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface PurchaseHistoryResponseListener {
        void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult result, String purchaseToken);
    }

    private final BillingStore store;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = BillingStore.of(context);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the real client, no service is bound: setup always reports OK on the main looper, and
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener setupListener) {
        main.post(() -> {
            ready = true;
            setupListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /**
     * This only clears ready. No call here checks ready, so later calls still answer, where the
     * real client gives SERVICE_DISCONNECTED.
     */
    public void endConnection() {
        ready = false;
    }

    /**
     * Only SUBSCRIPTIONS gets OK and every other feature gets FEATURE_NOT_SUPPORTED, whatever the
     * device's store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(
            QueryProductDetailsParams params, ProductDetailsResponseListener productsListener) {
        main.post(() -> productsListener.onProductDetailsResponse(
                result(BillingResponseCode.OK), store.products(params.getProductList())));
    }

    public void queryPurchasesAsync(
            QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        int code = store.purchaseQueryCode(params.getProductType());
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(code),
                code == BillingResponseCode.OK ? store.owned(params.getProductType()) : List.of()));
    }

    public void queryPurchaseHistoryAsync(
            QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener historyListener) {
        main.post(() -> historyListener.onPurchaseHistoryResponse(
                result(BillingResponseCode.OK), store.history(params.getProductType())));
    }

    /** Unpaid unless a test let this purchase through: then the store records a new purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen shows; the call returns OK even when the
        // listener later hears USER_CANCELED.
        Purchase purchase = store.pay(params);
        main.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(
                        result(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(
            AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        int code = store.acknowledge(params.getPurchaseToken());
        main.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = store.consume(params.getPurchaseToken());
        main.post(() -> consumeListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
