/*
 * Wraps a Play Billing client for one Activity: it connects on demand, queries product details,
 * current purchases and purchase history, acknowledges and consumes purchases, launches the
 * purchase flow, and reports each outcome to the BillingCallbacks listener. Every query, consume
 * and purchase goes through executeServiceRequest, which drops the request when the activity is
 * destroyed or finishing, posts it to the main thread when connected, and otherwise connects first
 * and runs it once setup succeeds. Details from queryProductDetailsAsync are cached by product id,
 * and purchaseItem reads only that cache, so details must be queried before a purchase. Purchase
 * lists from Play and from queryPurchasesAsync both pass through onPurchasesUpdated.
 */
package io.dortatec.client.android.playstore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Registers itself as the client's PurchasesUpdatedListener, so results of purchase flows arrive
 * in onPurchasesUpdated.
 */
class BillingManager(private val context: Activity, private val listener: BillingCallbacks)
    : PurchasesUpdatedListener {

    /**
     * Callback that fetchProductDetails uses to hand over the in-app and subscription details as
     * one list.
     */
    fun interface PurchasesListener {
        fun onProductDetails(result: BillingResult?, productDetails: MutableList<ProductDetails>?)
    }

    /**
     * Set true only when setup returns OK and false when the service disconnects; decides whether
     * executeServiceRequest posts directly or reconnects first.
     */
    private var connected: Boolean = false
    /**
     * Last setup response code, -1 until the first setup finishes.
     */
    private var responseCode: Int = -1
    /**
     * Nullable so release can drop it; every use goes through a safe call, so calls made after
     * release do nothing on the client.
     */
    private var billingClient: BillingClient? = BillingClient.newBuilder(context.applicationContext)
        .enablePendingPurchases()
        .setListener(this)
        .build()
    /**
     * Replaced as a whole on each OK update in onPurchasesUpdated.
     */
    private val purchases = ArrayList<Purchase>()
    /**
     * Keyed by productId; a later query returning the same id overwrites the earlier entry.
     */
    private val productDetailsMap = HashMap<String, ProductDetails>()

    fun release() {
        disconnectClient()
        billingClient = null
    }

    private fun disconnectClient() {
        // endConnection is only called when the client reports it is ready.
        if (billingClient?.isReady == true) {
            billingClient?.endConnection()
        }
    }

    private fun executeServiceRequest(runnable: Runnable) {
        if (context.isDestroyed) {
            Log.w("DORTATEC:BillingManager", "executeServiceRequest: context destroyed")
            return
        }
        if (context.isFinishing) {
            Log.w("DORTATEC:BillingManager", "executeServiceRequest: context finished")
            return
        }

        // When connected, the request is posted rather than run inline, so it runs after the
        // caller returns. When not connected, it runs only if the new setup returns OK; otherwise
        // it is dropped and the listener sees only onBillingSetupFinished.
        if (connected) {
            Handler(Looper.getMainLooper()).post(runnable)
        } else {
            // Each call made while disconnected starts its own connection attempt carrying its own
            // request.
            startConnection(runnable)
        }
    }

    /**
     * One Product entry per id, all with the same type.
     */
    private fun buildProductParams(productIds: List<String>, productType: String): QueryProductDetailsParams {
        val productParams = ArrayList<QueryProductDetailsParams.Product>()
        for (productId in productIds) {
            val productParam = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
            productParams.add(productParam)
        }
        return QueryProductDetailsParams.newBuilder()
            .setProductList(productParams)
            .build()
    }

    // Prefers the offer with the given id, otherwise the base plan (offer without id)
    private fun selectOffer(offers: List<ProductDetails.SubscriptionOfferDetails>?, tag: String): ProductDetails.SubscriptionOfferDetails? {
        if (offers == null) return null
        // Example: offers with ids "freetrial" and null and tag "freetrial" give the first; with
        // no matching id the base plan (null id) is used, and with neither the result is null.
        return offers.find { it.offerId != null && it.offerId == tag }
            ?: offers.firstOrNull { it.offerId == null }
    }

    private fun addPurchase(purchase: Purchase) {
        purchases.add(purchase)
    }

    private fun handlePurchases(result: BillingResult, purchaseList: MutableList<Purchase>?) {
        onPurchasesUpdated(result, purchaseList)
    }

    fun queryProductDetailsAsync(
        inAppProductIds: List<String>,
        subsProductIds: List<String>
    ) {
        // The listener receives the combined list before the entries are cached.
        fetchProductDetails(inAppProductIds, subsProductIds) { result, productDetails ->
            listener.onProductDetailsResponse(result, productDetails)
            if (productDetails != null) {
                // Null entries are skipped.
                for (details: ProductDetails? in productDetails) {
                    if (details != null) productDetailsMap[details.productId] = details
                }
            }
        }
    }

    private fun fetchProductDetails(
        inAppProductIds: List<String>,
        subsProductIds: List<String>,
        callback: PurchasesListener
    ) {
        val inAppPurchasesParams = buildProductParams(inAppProductIds, BillingClient.ProductType.INAPP)
        val subscriptionPurchasesParams = buildProductParams(subsProductIds, BillingClient.ProductType.SUBS)

        executeServiceRequest {
            // The subscription query is issued only from inside the in-app callback, and its
            // products are appended to the in-app list in place. The BillingResult passed on is
            // the one from the in-app query.
            billingClient?.queryProductDetailsAsync(inAppPurchasesParams) { result, inAppProducts ->
                billingClient?.queryProductDetailsAsync(subscriptionPurchasesParams) { subsResult, subsProducts ->
                    if (subsProducts != null) inAppProducts.addAll(subsProducts)
                    callback.onProductDetails(result, inAppProducts)
                }
            }
        }
    }

    fun queryPurchaseHistoryAsync() {
        executeServiceRequest {
            // Shared by both nested callbacks: in-app records are added first, then subscription
            // records. Records from a query that is not OK are left out, and the listener gets the
            // subscription query's result with the combined list.
            val historyResponseList = ArrayList<PurchaseHistoryRecord>()
            billingClient?.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            ) { result, purchaseList ->
                Log.i("DORTATEC:BillingManager", "queryPurchaseHistoryAsync INAPP: ${result.responseCode}")
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchaseList?.let { historyResponseList.addAll(it) }
                }

                billingClient?.queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                ) { result2, purchaseList2 ->
                    Log.i("DORTATEC:BillingManager", "queryPurchaseHistoryAsync SUBS: ${result2.responseCode}")
                    if (result2.responseCode == BillingClient.BillingResponseCode.OK) {
                        purchaseList2?.let { historyResponseList.addAll(it) }
                    }

                    listener.onPurchaseHistoryResponse(result2, historyResponseList)
                }
            }
        }
    }

    fun queryPurchasesAsync() {
        executeServiceRequest {
            // Both queries are issued without waiting for each other, the subscription one only if
            // supported. receivedSkuTypes records which callbacks have returned, and whichever
            // callback completes the set delivers the merged list once. Example: SUBS returns
            // first and waits; INAPP then completes the set and delivers both.
            val requiredSkuTypes = hashSetOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)
            val productList = ArrayList<Purchase>()
            val results = HashSet<BillingResult>()
            val receivedSkuTypes = HashSet<String?>()

            billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            ) { result, purchaseList ->
                Log.i("DORTATEC:BillingManager", "queryPurchasesAsync INAPP: ${result.responseCode}")
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchaseList?.let { productList.addAll(it) }
                }

                results.add(result)
                receivedSkuTypes.add(BillingClient.ProductType.INAPP)
                // Support is checked again at callback time; when subscriptions are unsupported,
                // the in-app callback alone delivers the result.
                if (receivedSkuTypes.containsAll(requiredSkuTypes) || !isSubscriptionSupported()) {
                    handlePurchases(selectBillingResult(results), productList)
                }
            }
            if (isSubscriptionSupported()) {
                billingClient?.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                ) { result, purchaseList ->
                    Log.i("DORTATEC:BillingManager", "queryPurchasesAsync SUBS: ${result.responseCode}")
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        purchaseList?.let { productList.addAll(it) }
                    }

                    results.add(result)
                    receivedSkuTypes.add(BillingClient.ProductType.SUBS)
                    if (receivedSkuTypes.containsAll(requiredSkuTypes)) {
                        handlePurchases(selectBillingResult(results), productList)
                    }
                }
            }
        }
    }

    /**
     * Starts a connection with no pending request; does nothing if already connected.
     */
    fun ensureConnected() {
        if (!connected) startConnection(null)
    }

    private fun startConnection(runnable: Runnable?) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                responseCode = result.responseCode
                listener.onBillingSetupFinished(result)
                Log.i("DORTATEC:BillingManager", "onBillingSetupFinished: $responseCode")
                // The pending request runs directly in the setup callback, not posted like the
                // connected path.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    if (runnable != null) runnable.run()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.i("DORTATEC:BillingManager", "onBillingServiceDisconnected")
                // The next request through executeServiceRequest reconnects.
                connected = false
            }
        })
    }

    /**
     * The first non-OK result wins, otherwise any result; the set is never empty because callers
     * add before calling. Example: INAPP OK and SUBS SERVICE_UNAVAILABLE report
     * SERVICE_UNAVAILABLE.
     */
    private fun selectBillingResult(results: Set<BillingResult>): BillingResult {
        return results.firstOrNull { it.responseCode != BillingClient.BillingResponseCode.OK }
            ?: results.iterator().next()
    }

    /**
     * Also false when the client is null.
     */
    private fun isSubscriptionSupported(): Boolean {
        val result = billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        return result?.responseCode == BillingClient.BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(result: BillingResult, purchaseList: MutableList<Purchase>?) {
        Log.i("DORTATEC:BillingManager", "onPurchasesUpdated: ${result.responseCode}")
        // The listener is told before the cached list changes; an error or a null list leaves the
        // previous purchases in place.
        listener.onPurchasesUpdated(result, purchaseList)
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            purchases.clear()
            for (p in purchaseList) {
                addPurchase(p)
            }
        }
    }

    /**
     * Calls the client directly rather than through executeServiceRequest, so no connection is
     * started and the activity state is not checked; productId is only echoed back to the
     * listener.
     */
    fun acknowledgePurchase(productId: String?, token: String) {
        val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { result ->
            Log.i("DORTATEC:BillingManager", "acknowledgePurchaseAsync: ${result.responseCode}")
            listener.onAcknowledgeResponse(result, productId)
        }
        billingClient?.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
            acknowledgePurchaseResponseListener
        )
    }

    /**
     * Created on first consume; nothing in this class removes a token.
     */
    private var pendingConsumeTokens: HashSet<String?>? = null

    fun consumeAsync(token: String) {
        Log.i("DORTATEC:BillingManager", "consumeAsync: $token")
        val pendingSkus = pendingConsumeTokens
        if (pendingSkus == null) {
            pendingConsumeTokens = hashSetOf()
        } else if (pendingSkus.contains(token)) return
        pendingConsumeTokens?.add(token)

        executeServiceRequest {
            billingClient?.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(token).build()
            ) { result, ptoken ->
                listener.onConsumeResponse(result, ptoken)
            }
        }
    }

    fun purchaseItem(productId: String, accountId: String?, profileId: String?) {
        Log.i("DORTATEC:BillingManager", "purchaseItemAsync: $productId")
        // Fires before the request is gated, so it is reported even when the request is later
        // dropped.
        listener.onPurchaseInitiated(productId)

        executeServiceRequest {
            val productDetails = productDetailsMap[productId]
            // Without cached details, no flow is launched and the listener gets ITEM_UNAVAILABLE
            // with a null purchase list.
            if (productDetails == null) {
                listener.onPurchaseCompleted(
                    BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                        .build(),
                    null
                )
                return@executeServiceRequest
            }

            val productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)

            // Only subscriptions carry offer details; in-app items get no offer token.
            if (productDetails.subscriptionOfferDetails != null) {
                val oldOfferTag = "freetrial"
                // When selectOffer returns null, no offer token is set.
                selectOffer(productDetails.subscriptionOfferDetails, oldOfferTag)?.let {
                    productDetailsParamsBuilder.setOfferToken(it.offerToken)
                }
            }

            val billingFlowParamsBuilder =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
            // The account and profile ids are attached only when non-null.
            if (accountId != null) {
                billingFlowParamsBuilder.setObfuscatedAccountId(accountId)
            }
            if (profileId != null) {
                billingFlowParamsBuilder.setObfuscatedProfileId(profileId)
            }
            // The returned BillingResult is not used; the purchase outcome arrives through
            // onPurchasesUpdated.
            billingClient?.launchBillingFlow(
                context,
                billingFlowParamsBuilder.build()
            )
        }
    }
}
