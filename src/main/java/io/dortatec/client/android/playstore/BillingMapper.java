/*
 * Converts Google Play Billing objects into React Native maps and arrays, in the same key layout
 * that EmulatorStoreData writes by hand. Product details branch on product type to either a
 * one-time price map or a list of subscription offers, each offer expanding into one map per
 * pricing phase. Purchases and purchase history records fan out into one receipt per product id,
 * each holding the original JSON, that id and a nested transaction map. The class keeps no state;
 * its static methods reach the private helpers through INSTANCE.
 */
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

public final class BillingMapper {
    /**
     * Holds no fields, so the shared instance is only a route from the static methods to the
     * private converters.
     */
    public static final BillingMapper INSTANCE = new BillingMapper();

    private static final String TAG = "TELLY:BillingMapper";

    private BillingMapper() {}

    /**
     * Output keeps input order; a null element is logged and skipped, so the array can be shorter
     * than the list, while a null list itself throws at the for-each.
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
     * Only purchases whose getPurchaseState() equals PURCHASED are kept. Each kept purchase adds
     * one entry per string in getProducts(), so a purchase listing two products yields two entries
     * with the same transaction data.
     */
    public final WritableNativeMap purchasesToMap(List<Purchase> purchases) {
        WritableNativeArray purchasesArr = new WritableNativeArray();
        for (Purchase p : purchases) {
            // Null elements are logged and skipped rather than failing the whole conversion.
            if (p == null) {
                Log.e(TAG, "purchasesToMap: null product");
                continue;
            }
            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "purchasesToMap: ignoring purchase in state " + p.getPurchaseState()
                        + " for " + p.getOrderId());
                continue;
            }
            for (String productId : p.getProducts()) {
                purchasesArr.pushMap(purchaseToMap(p, productId));
            }
        }
        // Wrapping under purchases gives the shape {purchases: [...]} that
        // getTestPurchasesResponse also returns; input with no purchased entries yields an empty
        // array there.
        WritableNativeMap map = new WritableNativeMap();
        map.putArray("purchases", purchasesArr);
        return map;
    }

    /**
     * A null result gives null, not an empty map; otherwise code 7 with debug message m yields
     * code 7, codeName ITEM_ALREADY_OWNED and message m.
     */
    public static WritableNativeMap errorToMap(BillingResult billingResult) {
        if (billingResult == null) {
            return null;
        }
        WritableNativeMap map = new WritableNativeMap();
        map.putInt("code", billingResult.getResponseCode());
        map.putString("codeName", INSTANCE.responseCodeName(billingResult.getResponseCode()));
        map.putString("message", billingResult.getDebugMessage());
        return map;
    }

    /**
     * Any code not listed, such as 9 or 10, maps to UNKNOWN; the order of the cases has no effect.
     */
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
     * Returns an empty map when getOneTimePurchaseOfferDetails() is null, so inapp products always
     * carry an onetime key.
     */
    private WritableNativeMap oneTimePriceToMap(ProductDetails details) {
        WritableNativeMap map = new WritableNativeMap();
        ProductDetails.OneTimePurchaseOfferDetails o = details.getOneTimePurchaseOfferDetails();
        if (o != null) {
            map.putString("price", o.getFormattedPrice());
            // The long micros amount is narrowed with a cast, so only amounts up to 2,147,483,647
            // micros keep their value; 3990000 for $3.99 fits.
            map.putInt("priceMacros", (int) o.getPriceAmountMicros());
            map.putString("currencyCode", o.getPriceCurrencyCode());
        }
        return map;
    }

    /**
     * Copies the phase fields, then derives length and unit from the billing period string.
     */
    private WritableNativeMap pricingPhaseToMap(ProductDetails.PricingPhase phase) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("price", phase.getFormattedPrice());
        map.putInt("priceMacros", (int) phase.getPriceAmountMicros());
        map.putString("currencyCode", phase.getPriceCurrencyCode());
        map.putInt("recurrence", phase.getRecurrenceMode());
        map.putInt("cycle", phase.getBillingCycleCount());
        map.putString("period", phase.getBillingPeriod());

        // The billing period is an ISO-8601 duration such as P1M, P1W or P3D
        Period durationInfo = Period.parse(phase.getBillingPeriod());

        // The unit is picked by the first letter found in the order Y, M, W, D, so P3M gives
        // length 3 and unit month, P2W gives 14 / 7 = 2 weeks, and a mixed P1Y6M reports only 1
        // year; a period matching none leaves both keys out.
        if (phase.getBillingPeriod().contains("Y")) {
            map.putInt("length", durationInfo.getYears());
            map.putString("unit", "year");
        } else if (phase.getBillingPeriod().contains("M")) {
            map.putInt("length", durationInfo.getMonths());
            map.putString("unit", "month");
        } else if (phase.getBillingPeriod().contains("W")) {
            map.putInt("length", durationInfo.getDays() / 7);
            map.putString("unit", "week");
        } else if (phase.getBillingPeriod().contains("D")) {
            map.putInt("length", durationInfo.getDays());
            map.putString("unit", "day");
        }
        return map;
    }

    /**
     * Tags are written only when the offer has some, so offerTags is absent, not empty, for an
     * untagged offer.
     */
    private WritableNativeMap offerToMap(ProductDetails.SubscriptionOfferDetails offer) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("offerId", offer.getOfferId());
        if (!offer.getOfferTags().isEmpty()) {
            WritableNativeArray tagsArr = new WritableNativeArray();
            for (String t : offer.getOfferTags()) {
                tagsArr.pushString(t);
            }
            map.putArray("offerTags", tagsArr);
        }
        map.putString("offerToken", offer.getOfferToken());
        map.putString("planId", offer.getBasePlanId());
        WritableNativeArray priceArr = new WritableNativeArray();
        // Phases keep the library's order, one map each through pricingPhaseToMap.
        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
            priceArr.pushMap(pricingPhaseToMap(phase));
        }
        map.putArray("prices", priceArr);
        return map;
    }

    /**
     * A product with no subscription offer list yields an empty array rather than null.
     */
    private WritableNativeArray subscriptionOffersToArray(ProductDetails details) {
        WritableNativeArray arr = new WritableNativeArray();
        List<ProductDetails.SubscriptionOfferDetails> offers =
                details.getSubscriptionOfferDetails();
        if (offers != null) {
            for (ProductDetails.SubscriptionOfferDetails o : offers) {
                arr.pushMap(offerToMap(o));
            }
        }
        return arr;
    }

    /**
     * Null gives null, which productDetailsListToArray logs and skips; a type other than inapp or
     * subs leaves out both price keys, keeping only title, description, identifier and type.
     */
    private WritableNativeMap productDetailsToMap(ProductDetails details) {
        if (details == null) {
            return null;
        }
        WritableNativeMap map = new WritableNativeMap();
        map.putString("title", details.getTitle());
        map.putString("description", details.getDescription());
        map.putString("identifier", details.getProductId());
        String type = details.getProductType();
        map.putString("type", type);
        if ("inapp".equals(type)) {
            map.putMap("onetime", oneTimePriceToMap(details));
        } else if ("subs".equals(type)) {
            map.putArray("subscriptions", subscriptionOffersToArray(details));
        }
        return map;
    }

    /**
     * Builds the transaction map for a history record; it carries no orderId, state or
     * acknowledgement fields, and timestamp is getPurchaseTime narrowed to int.
     */
    private WritableNativeMap historyRecordToMap(PurchaseHistoryRecord record) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("payload", record.getDeveloperPayload());
        map.putString("signature", record.getSignature());
        map.putInt("timestamp", (int) record.getPurchaseTime());
        map.putInt("quantity", record.getQuantity());
        WritableNativeArray productsArr = new WritableNativeArray();
        for (String pid : record.getProducts()) {
            productsArr.pushString(pid);
        }
        map.putArray("products", productsArr);
        return map;
    }

    /**
     * A null record yields an empty list; a record with products a and b yields two receipts with
     * identifiers a and b, each with its own transaction map of identical content.
     */
    public static ArrayList<WritableMap> historyToReceipts(PurchaseHistoryRecord record) {
        ArrayList<WritableMap> receipts = new ArrayList<>();
        if (record != null) {
            for (String productId : record.getProducts()) {
                WritableNativeMap receipt = new WritableNativeMap();
                receipt.putString("receipt", record.getOriginalJson());
                receipt.putString("identifier", productId);
                receipt.putMap("transaction", INSTANCE.historyRecordToMap(record));
                receipts.add(receipt);
            }
        }
        return receipts;
    }

    /**
     * accountId and profileId are written only when getAccountIdentifiers() is non-null.
     */
    private WritableNativeMap purchaseToMap(Purchase purchase, String productId) {
        // The identifier is the product id passed in, while the transaction's products array lists
        // every product of the purchase, so each entry for a two-product purchase carries the full
        // list.
        WritableNativeMap receiptMap = new WritableNativeMap();
        receiptMap.putString("receipt", purchase.getOriginalJson());
        receiptMap.putString("identifier", productId);
        WritableNativeMap transactionMap = new WritableNativeMap();
        transactionMap.putString("orderId", purchase.getOrderId());
        transactionMap.putString("payload", purchase.getDeveloperPayload());
        transactionMap.putString("signature", purchase.getSignature());
        transactionMap.putString("package", purchase.getPackageName());
        transactionMap.putInt("state", purchase.getPurchaseState());
        transactionMap.putInt("timestamp", (int) purchase.getPurchaseTime());
        transactionMap.putBoolean("isAcknowledged", purchase.isAcknowledged());
        transactionMap.putBoolean("isAutoRenewing", purchase.isAutoRenewing());
        WritableNativeArray productsArr = new WritableNativeArray();
        for (String product : purchase.getProducts()) {
            productsArr.pushString(product);
        }
        transactionMap.putArray("products", productsArr);
        if (purchase.getAccountIdentifiers() != null) {
            transactionMap.putString(
                    "accountId", purchase.getAccountIdentifiers().getObfuscatedAccountId());
            transactionMap.putString(
                    "profileId", purchase.getAccountIdentifiers().getObfuscatedProfileId());
        }
        receiptMap.putMap("transaction", transactionMap);
        return receiptMap;
    }

    /**
     * Unlike purchasesToMap, this applies no check on getPurchaseState(), so a purchase in any
     * state is converted.
     */
    public static ArrayList<WritableMap> purchaseToReceipts(Purchase purchase) {
        // The purchase must be non-null, as getProducts is called on it without a check.
        ArrayList<WritableMap> receipts = new ArrayList<>();
        for (String productId : purchase.getProducts()) {
            receipts.add(INSTANCE.purchaseToMap(purchase, productId));
        }
        return receipts;
    }
}
