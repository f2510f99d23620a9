package io.dortatec.client.android.playstore;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

/**
 * Receives billing results. Each response method gets the BillingResult of its call plus that
 * call's data. onPurchaseInitiated carries only the product id.
 */
public interface BillingCallbacks {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);

    void onPurchaseCompleted(BillingResult billingResult, List<Purchase> purchases);

    void onAcknowledgeResponse(BillingResult billingResult, String productId);

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> products);

    void onPurchaseHistoryResponse(
            BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);

    void onPurchaseInitiated(String productId);

    void onBillingSetupFinished(BillingResult billingResult);
}
