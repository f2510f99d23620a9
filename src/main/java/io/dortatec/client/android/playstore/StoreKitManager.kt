/*
 * Exposes Play Billing to JavaScript as the module NAME, and sends every result back as device
 * events rather than return values. JS must call connect first. It builds one BillingCallbacks
 * listener and one BillingManager on the current activity and starts the connection. Until that
 * happens, requestProducts, purchaseProduct, restorePurchases and finishTransaction log an error
 * and return. BillingManager reports back through the listener, which turns an OK BillingResult
 * into a success event with a BillingMapper payload and any other code into a log line or a
 * failure event. disconnect releases the manager and clears both fields. The ...ForEmulator
 * methods emit the same event names on timers without using _billing.
 */
package io.dortatec.client.android.playstore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class StoreKitManager(context: ReactApplicationContext?) : ReactContextBaseJavaModule(context) {

    /**
     * A non-null value means connect has built a manager. Each method that talks to billing checks
     * it first.
     */
    private var _billing: BillingManager? = null
    /**
     * Built once in connect and handed to the BillingManager; cleared together with _billing in
     * disconnect.
     */
    private var _listener: BillingCallbacks? = null

    /**
     * Returns null when the React context is not active (the helper logs a warning) or when no
     * activity is in the foreground.
     */
    private fun getCurrentActivityIfNotNull(): Activity? {
        val ctx = reactApplicationContextIfActiveOrWarn ?: return null
        return ctx.currentActivity
    }

    /**
     * If the context is not active, the event is dropped without an error. A null params value is
     * emitted as a null payload.
     */
    private fun sendEvent(eventName: String, params: Any?) {
        reactApplicationContextIfActiveOrWarn?.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )?.emit(eventName, params)
    }

    /**
     * Only logs; no subscription state is kept on the native side.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        Log.d(TAG, "addListener: $eventName")
    }

    @ReactMethod
    fun connect() {
        Log.d(TAG, "connect")

        // BillingManager is built with an activity. Without one, connect creates nothing, and JS
        // never receives StoreKitSetupFinishedNotification.
        val activity = getCurrentActivityIfNotNull()
        if (activity == null) {
            Log.e(TAG, "Cannot connect: CurrentActivity is null.")
            return
        }

        // These null guards make repeated connect calls reuse the existing listener and manager
        // instead of opening a second connection.
        if (_listener == null) {
            _listener = object : BillingCallbacks {
                override fun onPurchaseInitiated(productId: String) {
                    Log.d(TAG, "onPurchaseInitiated: $productId")
                    sendEvent("StoreKitProductsActivityStarted", null)
                }

                override fun onProductDetailsResponse(result: BillingResult?, products: List<ProductDetails?>?) {
                    // Only the OK code counts as success. A null result takes the else branch,
                    // where the safe calls log "null" for the code and message.
                    if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onProductsAvailable: ${result.responseCode}")

                        // A null product list is sent as a null payload rather than an empty
                        // array.
                        val params = products?.let { BillingMapper.INSTANCE.productDetailsListToArray(it) }
                        sendEvent("StoreKitProductsAvailableNotification", params)
                    } else {
                        // A failed product query is only logged; no event reaches JS.
                        Log.d(TAG, "onProductsAvailable: ${result?.responseCode}, error: ${result?.debugMessage}")
                    }
                }

                override fun onPurchaseHistoryResponse(result: BillingResult?, records: List<PurchaseHistoryRecord>?) {
                    if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onPurchasesHistoryRestored: ${result.responseCode}")

                        // One history record can expand into several receipts, and each receipt
                        // gets its own StoreKitProductRestoredNotification.
                        records?.forEach { record ->
                            BillingMapper.historyToReceipts(record).forEach { receipt ->
                                sendEvent("StoreKitProductRestoredNotification", receipt)
                            }
                        }

                        // The completion event is posted 200 ms later on the main looper. It is
                        // sent on every OK response, even when records is null or empty, so JS
                        // always gets a finish signal after the per-receipt events.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            sendEvent("StoreKitRestoredPurchasesNotification", null)
                        }, 200)
                    } else {
                        Log.d(TAG, "onPurchasesHistoryRestored: ${result?.responseCode}, error: ${result?.debugMessage}")
                        // errorToMap is passed the result as it is, including when it is null.
                        sendEvent("StoreKitRestoringPurchasesFailedNotification", BillingMapper.errorToMap(result))
                    }
                }

                override fun onAcknowledgeResponse(result: BillingResult?, orderId: String?) {
                    if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onPurchaseAcknowledged: ${result.responseCode}, orderId: $orderId")
                    } else {
                        Log.d(TAG, "onPurchaseAcknowledged: ${result?.responseCode}, error: ${result?.debugMessage}")
                    }
                }

                override fun onPurchasesUpdated(result: BillingResult?, purchases: List<Purchase?>?) {
                    if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onPurchasesRestored: ${result.responseCode}")

                        // return@forEach skips only that null purchase. If purchaseToReceipts
                        // returns null, nothing is emitted for that purchase.
                        purchases?.forEach { purchase ->
                            BillingMapper.purchaseToReceipts(purchase ?: return@forEach)?.forEach { receipt ->
                                sendEvent("StoreKitProductRestoredNotification", receipt)
                            }
                        }

                        // Same finish signal as the history path, posted 200 ms after the
                        // receipts.
                        Handler(Looper.getMainLooper()).postDelayed({
                            sendEvent("StoreKitRestoredPurchasesNotification", null)
                        }, 200)
                    } else {
                        Log.d(TAG, "onPurchasesRestored: ${result?.responseCode}, error: ${result?.debugMessage}")
                        sendEvent("StoreKitRestoringPurchasesFailedNotification", BillingMapper.errorToMap(result))
                    }
                }

                override fun onConsumeResponse(result: BillingResult?, purchaseToken: String?) {
                    if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onConsumeFinished: ${result.responseCode}, token: $purchaseToken")
                    } else {
                        Log.d(TAG, "onConsumeFinished: ${result?.responseCode}, error: ${result?.debugMessage}")
                    }
                }

                override fun onPurchaseCompleted(result: BillingResult?, purchases: List<Purchase?>?) {
                    if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onPurchaseCompleted: ${result.responseCode}")

                        // The whole list becomes a single payload, unlike the restore paths, which
                        // emit one event per receipt.
                        val params = purchases?.let { BillingMapper.INSTANCE.purchasesToMap(it) }
                        sendEvent("StoreKitProductPurchasedNotification", params)
                    } else {
                        Log.d(TAG, "onPurchaseCompleted: ${result?.responseCode}, error: ${result?.debugMessage}")
                        sendEvent("StoreKitProductPurchaseFailedNotification", BillingMapper.errorToMap(result))
                    }
                }

                override fun onBillingSetupFinished(result: BillingResult?) {
                    if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "onSetupFinished: ${result.responseCode}")
                        // Only a successful setup is reported to JS. A failed setup is only
                        // logged, so JS waiting for setup hears nothing.
                        sendEvent("StoreKitSetupFinishedNotification", null)
                    } else {
                        Log.d(TAG, "onSetupFinished: ${result?.responseCode}, error: ${result?.debugMessage}")
                    }
                }
            }
        }

        if (_billing == null) {
            // _listener was assigned just above if it was null, so the non-null assertion holds
            // here.
            _billing = BillingManager(activity, _listener!!)
            // The setup outcome arrives later through onBillingSetupFinished.
            _billing!!.ensureConnected()
        }
    }

    @ReactMethod
    fun connectForEmulator() {
        Log.d(TAG, "connectForEmulator")
        // Emits setup-finished at once but creates no BillingManager. The billing-backed methods
        // still return early after this call.
        sendEvent("StoreKitSetupFinishedNotification", null)
    }

    @ReactMethod
    fun disconnect() {
        Log.d(TAG, "disconnect")

        // Both fields are cleared together, so the next connect builds a fresh listener and
        // manager. When nothing is connected, this does nothing.
        _billing?.let {
            it.release()
            _billing = null
            _listener = null
        }
    }

    @ReactMethod
    fun disconnectForEmulator() {
        // Only logs.
        Log.d(TAG, "disconnectForEmulator")
    }

    @ReactMethod
    fun finishTransaction(developerPayload: String?, token: String?, consumablePurchase: Boolean?) {
        Log.d(TAG, "finishTransaction")
        if (_billing == null) {
            Log.e(TAG, "finishTransaction: BillingManager is null")
            return
        }

        if (token == null) {
            Log.e(TAG, "finishTransaction: token is null")
            return
        }

        // A null consumablePurchase is treated as false. For example, (payload, "tok", null) calls
        // acknowledgePurchase(payload, "tok").
        if (consumablePurchase == true) {
            _billing!!.consumeAsync(token)
        } else {
            _billing!!.acknowledgePurchase(developerPayload, token)
        }
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun purchaseProduct(productId: String, accountId: String, profileId: String) {
        Log.d(TAG, "purchaseProduct: $productId, accountId: $accountId, profileId: $profileId")
        if (_billing == null) {
            Log.e(TAG, "purchaseProduct: BillingManager is null")
            return
        }

        // The activity-started event is emitted before the purchase flow starts, so JS can show
        // progress right away.
        sendEvent("StoreKitProductsActivityStarted", null)
        _billing!!.purchaseItem(productId, accountId, profileId)
    }

    // Duplicate for when testing on emulator
    @ReactMethod
    fun purchaseProductForEmulator(productId: String, accountId: String, profileId: String) {
        Log.d(TAG, "purchaseProductForEmulator: $productId, accountId: $accountId, profileId: $profileId")

        sendEvent("StoreKitProductsActivityStarted", null)

        // Wait, and then emit that purchase was successful
        Handler(Looper.getMainLooper()).postDelayed({
            // After 1000 ms, reports a purchase of the requested productId using the same event
            // name as onPurchaseCompleted.
            sendEvent("StoreKitProductPurchasedNotification", EmulatorStoreData.getTestPurchasesResponse(productId))
        }, 1000)
    }

    @ReactMethod
    fun purchaseProductForEmulatorWithError(productId: String, accountId: String, profileId: String) {
        Log.d(TAG, "purchaseProductForEmulatorWithError: $productId, accountId: $accountId, profileId: $profileId")

        sendEvent("StoreKitProductsActivityStarted", null)

        // Wait, and then emit error event
        Handler(Looper.getMainLooper()).postDelayed({
            // Builds an ERROR BillingResult so the payload goes through the same errorToMap
            // mapping as real failures.
            sendEvent("StoreKitProductPurchaseFailedNotification", BillingMapper.errorToMap(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("Error emulator.")
                    .build()
            ))
        }, 1000)
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Only logs the count.
        Log.d(TAG, "removeListeners: $count")
    }

    @ReactMethod
    fun requestProducts() {
        Log.d(TAG, "requestProducts")
        if (_billing == null) {
            Log.e(TAG, "requestProducts: BillingManager is null")
            return
        }

        // Product IDs come from string-array resources, with consumables passed first and
        // subscriptions second. With no current activity, no query is made and no event follows.
        getCurrentActivityIfNotNull()?.let {
            val subIds = it.resources.getStringArray(io.dortatec.client.android.R.array.sub_ids)
            val consumableIds = it.resources.getStringArray(io.dortatec.client.android.R.array.consumable_ids)
            _billing!!.queryProductDetailsAsync(consumableIds.toList(), subIds.toList())
        }
    }

    // Used when testing on emulator
    @ReactMethod
    fun requestProductsForEmulator() {
        Log.d(TAG, "requestProductsForEmulator")
        // Emits at once, with no delay and no billing connection.
        sendEvent("StoreKitProductsAvailableNotification", EmulatorStoreData.getTestProducts())
    }

    @ReactMethod
    fun restorePurchases(isCurrentSubsOnly: Boolean, showActivityIndicator: Boolean) {
        Log.d(TAG, "restorePurchases: $isCurrentSubsOnly")

        if (_billing == null) {
            Log.e(TAG, "restorePurchases: BillingManager is null")
            return
        }

        if (showActivityIndicator) {
            sendEvent("StoreKitProductsActivityStarted", null)
        }

        // True queries current purchases, and false queries the full purchase history. Results
        // come back asynchronously through the listener.
        if (isCurrentSubsOnly) {
            _billing!!.queryPurchasesAsync()
        } else {
            _billing!!.queryPurchaseHistoryAsync()
        }
    }

    // Duplicate for when testing on emulator
    @ReactMethod
    fun restorePurchasesForEmulator(isCurrentSubsOnly: Boolean, showActivityIndicator: Boolean) {
        Log.d(TAG, "restorePurchasesForEmulator: $isCurrentSubsOnly")

        if (showActivityIndicator) {
            sendEvent("StoreKitProductsActivityStarted", null)
        }

        // Wait, and then emit that purchase was restored
        Handler(Looper.getMainLooper()).postDelayed({
            // Emits one restored receipt and then the completion event, the same order the real
            // restore callbacks use.
            sendEvent("StoreKitProductRestoredNotification", EmulatorStoreData.getTestPurchaseRecord("io.dortatec.purchases.test.a3"))
            sendEvent("StoreKitRestoredPurchasesNotification", null)
        }, 1000)
    }

    // Duplicate for when testing on emulator
    @ReactMethod
    fun restorePurchasesForEmulatorWithError() {
        Log.d(TAG, "restorePurchasesForEmulatorWithError")

        sendEvent("StoreKitProductsActivityStarted", null)

        // Wait, and then emit error event
        Handler(Looper.getMainLooper()).postDelayed({
            // The failure event is sent with a null payload.
            sendEvent("StoreKitRestoringPurchasesFailedNotification", null)
        }, 1000)
    }

    /**
     * NAME is the module name returned by getName for the bridge. TAG is shared by all of this
     * class's log lines, including the listener's.
     */
    companion object {
        const val TAG = "EXAMPLEAPP:StoreKitManager"
        const val NAME = "ATVStoreKitManager"
    }
}
