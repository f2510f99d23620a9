package io.dortatec.client.android.playstore;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

/**
 * Receives billing results. Each response method gets the BillingResult of its call plus that
 * call's data. onError carries only a message.
 */
public interface BillingCallbacks {
    void onProductQueryResponse(BillingResult billingResult, List<Purchase> productDetailsList);

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);

    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecords);

    void onAcknowledgeResponse(BillingResult billingResult, String purchaseToken);

    void onPurchasesUpdated(BillingResult billingResult, List<ProductDetails> purchases);

    void onProductDetailsResponse(BillingResult billingResult, List<PurchaseHistoryRecord> productDetailsList);

    void onError(String message);

    void onBillingSetupFinished(BillingResult billingResult);
}
