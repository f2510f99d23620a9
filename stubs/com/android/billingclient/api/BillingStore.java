// Stand-in for the Play store's side of billing, one per app, in memory: the catalogue that the
// store's console fills, and the purchases the user made. No purchase goes through unless a
// test's own call lets it; nothing is signed.
package com.android.billingclient.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public final class BillingStore {
    private static final Map<Context, BillingStore> STORES = new WeakHashMap<>();

    private final String packageName;
    private final List<ProductDetails> catalogue = new ArrayList<>();
    /** Every purchase ever made, consumed ones included. */
    private final List<Purchase> made = new ArrayList<>();
    private final List<Purchase> owned = new ArrayList<>();
    private final Map<String, Integer> purchaseQueryCodes = new HashMap<>();
    private boolean letNextPurchaseThrough;

    private BillingStore(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized BillingStore of(Context context) {
        return STORES.computeIfAbsent(
                context.getApplicationContext(), app -> new BillingStore(app.getPackageName()));
    }

    public void addProduct(ProductDetails product) {
        catalogue.add(product);
    }

    /** The user bought productId outside the app. */
    public Purchase addPurchase(String productId) {
        return buy(productId, null, null);
    }

    /** The next billing flow is paid for. */
    public void letNextPurchaseThrough() {
        letNextPurchaseThrough = true;
    }

    /** Purchase queries for this product type answer responseCode, as when the service fails. */
    public void failPurchaseQueries(String type, int responseCode) {
        purchaseQueryCodes.put(type, responseCode);
    }

    int purchaseQueryCode(String type) {
        return purchaseQueryCodes.getOrDefault(type, BillingClient.BillingResponseCode.OK);
    }

    List<ProductDetails> products(List<QueryProductDetailsParams.Product> asked) {
        return catalogue.stream()
                .filter(p -> asked.stream().anyMatch(
                        q -> q.productId.equals(p.getProductId()) && q.productType.equals(p.getProductType())))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Subscriptions never lapse here: a bought one stays owned until consumed, while the real
     * store drops it from this query once it expires.
     */
    List<Purchase> owned(String type) {
        return owned.stream().filter(p -> type.equals(typeOf(p))).collect(Collectors.toList());
    }

    /**
     * Gives every purchase ever made of the type, repeats included, while the real store gives
     * only the most recent purchase of each product.
     */
    List<PurchaseHistoryRecord> history(String type) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : made) {
            if (type.equals(typeOf(p))) {
                try {
                    records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return records;
    }

    Purchase pay(BillingFlowParams params) {
        if (!letNextPurchaseThrough) {
            return null;
        }
        letNextPurchaseThrough = false;
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        return buy(product.getProductId(), params.accountId, params.profileId);
    }

    int acknowledge(String token) {
        Purchase purchase = ownedWithToken(token);
        if (purchase == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        try {
            String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
            owned.set(owned.indexOf(purchase), new Purchase(json, purchase.getSignature()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingClient.BillingResponseCode.OK;
    }

    int consume(String token) {
        Purchase purchase = ownedWithToken(token);
        if (purchase == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        owned.remove(purchase);
        return BillingClient.BillingResponseCode.OK;
    }

    private Purchase ownedWithToken(String token) {
        return owned.stream()
                .filter(p -> p.getPurchaseToken().equals(token)).findFirst().orElse(null);
    }

    private String typeOf(Purchase purchase) {
        return typeOf(purchase.getProducts().get(0));
    }

    private String typeOf(String productId) {
        return catalogue.stream()
                .filter(p -> p.getProductId().equals(productId)).findFirst()
                .map(ProductDetails::getProductType).orElse(null);
    }

    private Purchase buy(String productId, String accountId, String profileId) {
        try {
            // Every purchase is PURCHASED with quantity 1; the real store can also report PENDING
            // purchases and larger quantities.
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .put("autoRenewing", BillingClient.ProductType.SUBS.equals(typeOf(productId)))
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId);
            Purchase purchase = new Purchase(json.toString(), "");
            made.add(purchase);
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
