package io.dortatec.client.android.playstore;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Receives billing results. Each response method gets the BillingResult of its call plus that
 * call's data. onError carries only a message.
 */
public interface BillingCallbacks {
    void onProductQueryResponse(BillingResult billingResult, List productDetailsList);

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);

    void onPurchaseHistoryResponse(BillingResult billingResult, List purchaseHistoryRecords);

    void onAcknowledgeResponse(BillingResult billingResult, String purchaseToken);

    void onPurchasesUpdated(BillingResult billingResult, List purchases);

    void onProductDetailsResponse(BillingResult billingResult, List productDetailsList);

    void onError(String message);

    void onBillingSetupFinished(BillingResult billingResult);
}
