/*
 * Drives StoreKitManager against a BillingStore console through ReactHost, and checks the events
 * it emits, their payloads and its log lines. setUp builds a fresh host and fills the console with
 * in-app A3, subscription A1 (trial and base offers), subscription A2 and one unrelated product.
 * It then creates the module through its package. Most tests connect first and clear the host, so
 * only later events are asserted. requestProducts must come before a purchase. The all-restored
 * event arrives only after idling, so tests idle 200 ms before checking it.
 */
package io.dortatec.client.android.playstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import io.dortatec.client.android.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StoreKitManagerTest {
    private static final String A1 = "io.dortatec.purchases.test.a1";
    private static final String A2 = "io.dortatec.purchases.test.a2";
    private static final String A3 = "io.dortatec.purchases.test.a3";
    /**
     * Event names as the host records them.
     */
    private static final String SETUP = "StoreKitSetupFinishedNotification";
    private static final String STARTED = "StoreKitProductsActivityStarted";
    private static final String RESTORED = "StoreKitProductRestoredNotification";
    private static final String ALL_RESTORED = "StoreKitRestoredPurchasesNotification";
    private static final String RESTORE_FAILED = "StoreKitRestoringPurchasesFailedNotification";

    private ReactHost host;
    private BillingStore store;
    private StoreKitManager module;

    /**
     * The formatted price is "$" plus micros over a million: 3_990_000 gives "$3.99", and 0 gives
     * "$0.0".
     */
    private static PricingPhase phase(String period, long micros, int cycles, int recurrence) {
        return new PricingPhase(period, "$" + micros / 1e6, micros, "AUD", cycles, recurrence);
    }

    /**
     * Subscriptions have type "subs" and no one-time offer.
     */
    private static ProductDetails subscription(String id, SubscriptionOfferDetails... offers) {
        return new ProductDetails(id, "subs", "Plus", "Unlock", null, Arrays.asList(offers));
    }

    @Before
    public void setUp() {
        host = new ReactHost();
        store = BillingStore.of(host.activity);
        store.addProduct(new ProductDetails(A3, "inapp", "Plus", "Unlock",
                new OneTimePurchaseOfferDetails("$89.99", 89_990_000L, "AUD"), null));
        store.addProduct(subscription(A1,
                new SubscriptionOfferDetails("p1m", "freetrial", List.of("trial"), "t1",
                        List.of(phase("P3D", 0, 1, 2), phase("P1M", 3_990_000, 0, 1))),
                new SubscriptionOfferDetails("p1m", null, List.of(), "t2",
                        List.of(phase("P1M", 3_990_000, 0, 1)))));
        store.addProduct(subscription(A2, new SubscriptionOfferDetails("p3m", null, List.of(),
                "t3", List.of(phase("P3M", 8_990_000, 0, 1)))));
        // This product is absent from the three products requestProducts emits, so the module asks
        // the store for the A-series ids only.
        store.addProduct(new ProductDetails("io.dortatec.purchases.other", "inapp", "Other", "",
                new OneTimePurchaseOfferDetails("$1", 1_000_000L, "AUD"), null));
        module = (StoreKitManager) new StoreKitPackage().createNativeModules(host.context).get(0);
    }

    /**
     * Idling delivers the setup event, and clearing drops it so tests see only what follows.
     */
    private void connect() {
        module.connect();
        host.idle();
        host.clear();
    }

    private List<String> logs() {
        return ShadowLog.getLogsForTag(StoreKitManager.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void connectEmitsSetupFinished() {
        module.connect();
        host.idle();
        assertEquals(List.of(SETUP), host.names);
    }

    @Test
    public void withoutActivityNothingIsEmitted() {
        host.context.onHostResume(null);
        module.connect();
        module.purchaseProduct(A3, "account", "profile");
        host.idle();
        assertEquals(List.of(), host.names);
        assertTrue(logs().contains("purchaseProduct: BillingManager is null"));
    }

    @Test
    public void requestProductsEmitsTheNamedProducts() {
        connect();
        module.requestProducts();
        host.idle();
        // The products come in the order A3, A1, A2. The one-time price in micros is under the key
        // priceMacros.
        ReadableArray products = host.payload("StoreKitProductsAvailableNotification");
        assertEquals(3, products.size());
        ReadableMap a3 = products.getMap(0);
        assertEquals(A3, a3.getString("identifier"));
        assertEquals("$89.99", a3.getMap("onetime").getString("price"));
        assertEquals(89_990_000, a3.getMap("onetime").getInt("priceMacros"));
        ReadableMap a1 = products.getMap(1);
        assertEquals(A1, a1.getString("identifier"));
        ReadableMap trial = a1.getArray("subscriptions").getMap(0);
        assertEquals("freetrial", trial.getString("offerId"));
        assertEquals("trial", trial.getArray("offerTags").getString(0));
        // The base offer has an empty tag list, and its map then leaves out the offerTags key
        // instead of holding an empty array.
        assertFalse(a1.getArray("subscriptions").getMap(1).hasKey("offerTags"));
        ReadableMap trialPhase = trial.getArray("prices").getMap(0);
        // An ISO period splits into a length and a unit: P3D gives 3 and day, and P1M gives 1 and
        // month.
        assertEquals("P3D", trialPhase.getString("period"));
        assertEquals(3, trialPhase.getInt("length"));
        assertEquals("day", trialPhase.getString("unit"));
        assertEquals(1, trial.getArray("prices").getMap(1).getInt("length"));
        assertEquals("month", trial.getArray("prices").getMap(1).getString("unit"));
        ReadableMap a2 = products.getMap(2);
        assertEquals(A2, a2.getString("identifier"));
        assertEquals(3, a2.getArray("subscriptions").getMap(0).getArray("prices").getMap(0)
                .getInt("length"));
    }

    @Test
    public void mapperTakesTheLargestPeriodUnitAndDropsNullProducts() {
        ProductDetails product = subscription("p", new SubscriptionOfferDetails("p", null,
                List.of(), "t", List.of(phase("P2W", 0, 1, 2), phase("P1Y6M", 0, 1, 2),
                        phase("P10D", 0, 1, 2))));
        ReadableArray mapped = BillingMapper.INSTANCE.productDetailsListToArray(
                Arrays.asList(product, null));
        assertEquals(1, mapped.size());
        ReadableArray prices = mapped.getMap(0).getArray("subscriptions").getMap(0)
                .getArray("prices");
        assertEquals(2, prices.getMap(0).getInt("length"));
        assertEquals("week", prices.getMap(0).getString("unit"));
        assertEquals(1, prices.getMap(1).getInt("length"));
        assertEquals("year", prices.getMap(1).getString("unit"));
        assertEquals(10, prices.getMap(2).getInt("length"));
        assertEquals("day", prices.getMap(2).getString("unit"));
    }

    @Test
    public void purchaseOfAProductNotRequestedIsUnavailable() {
        connect();
        // Without requestProducts first, the product is unknown, and the failure carries code 4,
        // ITEM_UNAVAILABLE.
        module.purchaseProduct(A1, "account", "profile");
        host.idle();
        ReadableMap error = host.payload("StoreKitProductPurchaseFailedNotification");
        assertEquals(4, error.getInt("code"));
        assertEquals("ITEM_UNAVAILABLE", error.getString("codeName"));
    }

    @Test
    public void unpaidPurchaseFailsAsCanceled() {
        connect();
        module.requestProducts();
        host.idle();
        host.clear();
        module.purchaseProduct(A1, "account", "profile");
        host.idle();
        // The console refuses an unpaid purchase. After two started events, the failure comes as a
        // restoring-failed event, not a purchase-failed one, with code 1, USER_CANCELED.
        assertEquals(List.of(STARTED, STARTED, RESTORE_FAILED), host.names);
        ReadableMap error = host.payload(RESTORE_FAILED);
        assertEquals(1, error.getInt("code"));
        assertEquals("USER_CANCELED", error.getString("codeName"));
    }

    @Test
    public void paidPurchaseIsRestoredWithTheAccountAndProfile() {
        connect();
        module.requestProducts();
        host.idle();
        host.clear();
        store.letNextPurchaseThrough();
        module.purchaseProduct(A1, "account", "profile");
        host.idle();
        // A paid purchase comes back as a restored event. Its transaction lists the product and
        // carries the account and profile passed to purchaseProduct. The all-restored event
        // follows once 200 ms pass.
        assertEquals(List.of(STARTED, STARTED, RESTORED), host.names);
        ReadableMap transaction = host.<ReadableMap>payload(RESTORED).getMap("transaction");
        assertEquals(A1, transaction.getArray("products").getString(0));
        assertEquals("account", transaction.getString("accountId"));
        assertEquals("profile", transaction.getString("profileId"));
        host.idleFor(200);
        assertEquals(ALL_RESTORED, host.names.get(3));
    }

    @Test
    public void restoreCurrentPurchasesEmitsEachOwnedProduct() {
        connect();
        // With nothing owned, a current restore emits only the all-restored event.
        module.restorePurchases(true, false);
        host.idleFor(200);
        assertEquals(List.of(ALL_RESTORED), host.names);
        host.clear();
        store.addPurchase(A3);
        store.addPurchase(A1);
        // Here the second flag adds a started event first, then one restored event per owned
        // product, A3 and then A1, each naming its product under identifier.
        module.restorePurchases(true, true);
        host.idle();
        assertEquals(List.of(STARTED, RESTORED, RESTORED), host.names);
        assertEquals(A3, ((ReadableMap) host.payloads.get(1)).getString("identifier"));
        assertEquals(A1, ((ReadableMap) host.payloads.get(2)).getString("identifier"));
        host.idleFor(200);
        assertEquals(ALL_RESTORED, host.names.get(3));
    }

    @Test
    public void restoreFailsWhenOneTypeFails() {
        connect();
        store.addPurchase(A1);
        // A failing in-app query fails the whole restore, even though the subscription query for
        // A1 would succeed. Only the failure event appears, with SERVICE_UNAVAILABLE, and nothing
        // is restored.
        store.failPurchaseQueries("inapp", 2);
        module.restorePurchases(true, false);
        host.idleFor(200);
        assertEquals(List.of(RESTORE_FAILED), host.names);
        ReadableMap error = host.payload(RESTORE_FAILED);
        assertEquals("SERVICE_UNAVAILABLE", error.getString("codeName"));
    }

    @Test
    public void restoreFromHistoryIncludesConsumedPurchases() {
        connect();
        Purchase consumed = store.addPurchase(A3);
        store.addPurchase(A1);
        // Consuming A3 removes it from current purchases, but a history restore (first flag false)
        // still returns it. The first restored payload is that consumed purchase, with its
        // original JSON as receipt.
        module.finishTransaction(null, consumed.getPurchaseToken(), true);
        host.idle();
        module.restorePurchases(false, false);
        host.idleFor(200);
        assertEquals(List.of(RESTORED, RESTORED, ALL_RESTORED), host.names);
        assertEquals(consumed.getOriginalJson(), host.<ReadableMap>payload(RESTORED).getString("receipt"));
    }

    @Test
    public void finishTransactionConsumesATokenOnceOrAcknowledges() {
        // Before connect there is no manager, so this call only logs.
        module.finishTransaction("payload", "token", true);
        connect();
        String token = store.addPurchase(A3).getPurchaseToken();
        String subscription = store.addPurchase(A1).getPurchaseToken();
        module.finishTransaction("payload", token, true);
        // The same token is consumed twice. Only one consume result of 0 may be logged, and no
        // result of 8.
        module.finishTransaction("payload", token, true);
        // A null consume flag acknowledges instead, and the log names the first argument as
        // orderId.
        module.finishTransaction("payload", subscription, null);
        module.finishTransaction("payload", null, true);
        host.idle();
        List<String> logs = logs();
        assertTrue(logs.contains("finishTransaction: BillingManager is null"));
        assertTrue(logs.contains("onConsumeFinished: 0, token: " + token));
        assertFalse(logs.stream().anyMatch(line -> line.startsWith("onConsumeFinished: 8")));
        assertTrue(logs.contains("onPurchaseAcknowledged: 0, orderId: payload"));
        assertTrue(logs.contains("finishTransaction: token is null"));
        // After A3 was consumed, only A1 is still current, and it now shows isAcknowledged true.
        module.restorePurchases(true, false);
        host.idle();
        assertEquals(List.of(RESTORED), host.names);
        ReadableMap restored = host.payload(RESTORED);
        assertTrue(restored.getMap("transaction").getBoolean("isAcknowledged"));
    }

    @Test
    public void disconnectThenConnectBuildsANewManager() {
        connect();
        module.disconnect();
        // After disconnect the manager is gone, so requestProducts only logs. Connecting again
        // builds a new one and emits setup once more.
        module.requestProducts();
        module.connect();
        host.idle();
        assertEquals(List.of(SETUP), host.names);
        assertTrue(logs().contains("requestProducts: BillingManager is null"));
    }

    @Test
    public void emulatorMethodsEmitTheirEventsAfterTheirDelays() {
        module.connectForEmulator();
        module.requestProductsForEmulator();
        module.purchaseProductForEmulator(A3, "account", "profile");
        module.purchaseProductForEmulatorWithError(A3, "account", "profile");
        module.restorePurchasesForEmulator(true, true);
        module.restorePurchasesForEmulatorWithError();
        module.disconnectForEmulator();
        // The six immediate events come in call order, one from each call but the last;
        // disconnectForEmulator emits nothing.
        assertEquals(List.of(SETUP, "StoreKitProductsAvailableNotification", STARTED, STARTED,
                STARTED, STARTED), host.names);
        // The delayed events wait exactly 1000 ms: at 999 ms nothing new has arrived, and one more
        // millisecond brings all five.
        host.idleFor(999);
        assertEquals(6, host.names.size());
        host.idleFor(1);
        assertEquals(List.of("StoreKitProductPurchasedNotification",
                "StoreKitProductPurchaseFailedNotification", RESTORED, ALL_RESTORED,
                RESTORE_FAILED), host.names.subList(6, 11));
        // The emulator product list is fixed at four products and does not come from the console;
        // the third product's second price phase has length 3.
        ReadableArray products = (ReadableArray) host.payloads.get(1);
        assertEquals(4, products.size());
        assertEquals(3, products.getMap(2).getArray("subscriptions").getMap(0).getArray("prices")
                .getMap(1).getInt("length"));
        assertEquals("ERROR", host.<ReadableMap>payload("StoreKitProductPurchaseFailedNotification")
                .getString("codeName"));
    }

    @Test
    public void listenerCallsAreLogged() {
        module.addListener("StoreKitSetupFinishedNotification");
        module.removeListeners(1);
        assertTrue(logs().containsAll(List.of(
                "addListener: StoreKitSetupFinishedNotification", "removeListeners: 1")));
    }
}
