package io.dortatec.client.android.playstore;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.time.Period;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts billing library objects into React Native maps, writing prices, products and purchases
 * under fixed keys.
 */
public final class BillingMapper {
    public static final BillingMapper INSTANCE = new BillingMapper();

    private static final String TAG = "TELLY:BillingMapper";

    private BillingMapper() {}

    /**
     * Null entries are logged and dropped, so the result can be shorter than the input list.
     */
    public final WritableNativeArray productDetailsListToArray(List<ProductDetails> products) {
        WritableNativeArray arr = new WritableNativeArray();
        for (ProductDetails p : products) {
            WritableNativeMap map = productDetailsToMap(p);
            if (map != null) {
                arr.pushMap(map);
            } else {
                Log.e(TAG, "productDetailsToMap: null product");
            }
        }
        return arr;
    }

    /**
     * Only purchases whose g() equals PURCHASED are kept. Each kept purchase adds one entry per
     * string in f(), so a purchase listing two products yields two entries with the same
     * transaction data.
     */
    public final WritableNativeMap purchasesToMap(List<Purchase> purchases) {
        WritableNativeArray purchasesArr = new WritableNativeArray();
        for (Purchase p : purchases) {
            if (p == null) {
                Log.e(TAG, "purchasesToMap: null product");
                continue;
            }
            if (p.g() != Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "purchasesToMap: ignoring purchase in state " + p.g() + " for " + p.c());
                continue;
            }
            for (String productId : p.f()) {
                purchasesArr.pushMap(purchaseToMap(p, productId));
            }
        }
        WritableNativeMap map = new WritableNativeMap();
        map.putArray("purchases", purchasesArr);
        return map;
    }

    /**
     * Returns null for a null result. Any code not listed in responseCodeName gets the codeName
     * UNKNOWN.
     */
    public static WritableNativeMap errorToMap(BillingResult billingResult) {
        if (billingResult == null) {
            return null;
        }
        WritableNativeMap map = new WritableNativeMap();
        map.putInt("code", billingResult.b());
        map.putString("codeName", INSTANCE.responseCodeName(billingResult.b()));
        map.putString("message", billingResult.a());
        return map;
    }

    private String responseCodeName(int code) {
        switch (code) {
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case 12:
                return "NETWORK_ERROR";
            case -1:
                return "SERVICE_DISCONNECTED";
            case -3:
                return "SERVICE_TIMEOUT";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Returns an empty map when c() is null, so inapp products always carry an onetime key.
     */
    private WritableNativeMap oneTimePriceToMap(ProductDetails details) {
        WritableNativeMap map = new WritableNativeMap();
        ProductDetails.OneTimePurchaseOfferDetails o = details.c();
        if (o != null) {
            map.putString("price", o.a());
            map.putInt("priceMacros", (int) o.b());
            map.putString("currencyCode", o.c());
        }
        return map;
    }

    private WritableNativeMap pricingPhaseToMap(ProductDetails.PricingPhase phase) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("price", phase.c());
        map.putInt("priceMacros", (int) phase.d());
        map.putString("currencyCode", phase.e());
        map.putInt("recurrence", phase.f());
        map.putInt("cycle", phase.a());
        map.putString("period", phase.b());

        // The billing period is an ISO-8601 duration such as P1M, P1W or P3D
        Period durationInfo = Period.parse(phase.b());

        // Letters are checked from Y down to D and the first match wins, so P1Y6M reports length 1
        // with unit year. A period containing none of these letters gets no length or unit key.
        if (phase.b().contains("Y")) {
            map.putInt("length", durationInfo.getYears());
            map.putString("unit", "year");
        } else if (phase.b().contains("M")) {
            map.putInt("length", durationInfo.getMonths());
            map.putString("unit", "month");
        } else if (phase.b().contains("W")) {
            // Integer division, so 14 days give 2 weeks and 10 days give 1.
            map.putInt("length", durationInfo.getDays() / 7);
            map.putString("unit", "week");
        } else if (phase.b().contains("D")) {
            map.putInt("length", durationInfo.getDays());
            map.putString("unit", "day");
        }
        return map;
    }

    private WritableNativeMap offerToMap(ProductDetails.SubscriptionOfferDetails offer) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("offerId", offer.b());
        // An empty tag list leaves the offerTags key out rather than writing an empty array.
        if (!offer.c().isEmpty()) {
            WritableNativeArray tagsArr = new WritableNativeArray();
            for (String t : offer.c()) {
                tagsArr.pushString(t);
            }
            map.putArray("offerTags", tagsArr);
        }
        map.putString("offerToken", offer.d());
        map.putString("planId", offer.a());
        WritableNativeArray priceArr = new WritableNativeArray();
        for (ProductDetails.PricingPhase phase : offer.e().a()) {
            priceArr.pushMap(pricingPhaseToMap(phase));
        }
        map.putArray("prices", priceArr);
        return map;
    }

    /**
     * A null offer list yields an empty array.
     */
    private WritableNativeArray subscriptionOffersToArray(ProductDetails details) {
        WritableNativeArray arr = new WritableNativeArray();
        List<ProductDetails.SubscriptionOfferDetails> offers = details.f();
        if (offers != null) {
            for (ProductDetails.SubscriptionOfferDetails o : offers) {
                arr.pushMap(offerToMap(o));
            }
        }
        return arr;
    }

    /**
     * Types other than inapp and subs get neither an onetime nor a subscriptions key.
     */
    private WritableNativeMap productDetailsToMap(ProductDetails details) {
        if (details == null) {
            return null;
        }
        WritableNativeMap map = new WritableNativeMap();
        map.putString("title", details.b());
        map.putString("description", details.a());
        map.putString("identifier", details.d());
        String type = details.e();
        map.putString("type", type);
        if ("inapp".equals(type)) {
            map.putMap("onetime", oneTimePriceToMap(details));
        } else if ("subs".equals(type)) {
            map.putArray("subscriptions", subscriptionOffersToArray(details));
        }
        return map;
    }

    private WritableNativeMap historyRecordToMap(PurchaseHistoryRecord record) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("payload", record.a());
        map.putString("signature", record.g());
        map.putInt("timestamp", (int) record.d());
        map.putInt("quantity", record.f());
        WritableNativeArray productsArr = new WritableNativeArray();
        for (String pid : record.c()) {
            productsArr.pushString(pid);
        }
        map.putArray("products", productsArr);
        return map;
    }

    /**
     * Returns an empty list for a null record. Otherwise it adds one receipt per product id, each
     * with its own transaction map built from the same record.
     */
    public static ArrayList<WritableMap> historyToReceipts(PurchaseHistoryRecord record) {
        ArrayList<WritableMap> receipts = new ArrayList<>();
        if (record != null) {
            for (String productId : record.c()) {
                WritableNativeMap receipt = new WritableNativeMap();
                receipt.putString("receipt", record.e());
                receipt.putString("identifier", productId);
                receipt.putMap("transaction", INSTANCE.historyRecordToMap(record));
                receipts.add(receipt);
            }
        }
        return receipts;
    }

    /**
     * accountId and profileId are written only when a() is non-null.
     */
    private WritableNativeMap purchaseToMap(Purchase purchase, String productId) {
        WritableNativeMap receiptMap = new WritableNativeMap();
        receiptMap.putString("receipt", purchase.i());
        receiptMap.putString("identifier", productId);
        WritableNativeMap transactionMap = new WritableNativeMap();
        transactionMap.putString("orderId", purchase.c());
        transactionMap.putString("payload", purchase.b());
        transactionMap.putString("signature", purchase.j());
        transactionMap.putString("package", purchase.e());
        transactionMap.putInt("state", purchase.g());
        transactionMap.putInt("timestamp", (int) purchase.h());
        transactionMap.putBoolean("isAcknowledged", purchase.k());
        transactionMap.putBoolean("isAutoRenewing", purchase.l());
        WritableNativeArray productsArr = new WritableNativeArray();
        for (String product : purchase.f()) {
            productsArr.pushString(product);
        }
        transactionMap.putArray("products", productsArr);
        if (purchase.a() != null) {
            transactionMap.putString("accountId", purchase.a().a());
            transactionMap.putString("profileId", purchase.a().b());
        }
        receiptMap.putMap("transaction", transactionMap);
        return receiptMap;
    }

    /**
     * Unlike purchasesToMap, this applies no check on g(), so a purchase in any state is
     * converted.
     */
    public static ArrayList<WritableMap> purchaseToReceipts(Purchase purchase) {
        ArrayList<WritableMap> receipts = new ArrayList<>();
        for (String productId : purchase.f()) {
            receipts.add(INSTANCE.purchaseToMap(purchase, productId));
        }
        return receipts;
    }
}
