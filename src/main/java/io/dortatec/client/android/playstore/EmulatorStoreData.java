/*
 * Builds fixed product and purchase data in the same map layout BillingMapper produces from real
 * billing objects, with no billing library calls. getTestProducts assembles one one-time product
 * and three subscription products. Each subscription holds an offer with a trial phase followed by
 * the paid phase, and an offer with the paid phase alone. Subscription phases are written as
 * string rows that buildSubscriptionPrices parses into pricing phase maps. The purchase helpers
 * echo the given product id into a receipt with constant transaction values, and the static
 * methods reach the private builders through INSTANCE.
 */
package io.dortatec.client.android.playstore;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

public final class EmulatorStoreData {
    public static final EmulatorStoreData INSTANCE = new EmulatorStoreData();

    private EmulatorStoreData() {}

    /**
     * Returns a new array on each call, ordered as the one-time product a3, then subscriptions a1
     * Monthly, a2 Quarterly and a4 Yearly, each identifier being io.dortatec.purchases.test plus
     * its suffix.
     */
    public static WritableNativeArray getTestProducts() {
        EmulatorStoreData data = INSTANCE;
        WritableNativeArray arr = new WritableNativeArray();
        arr.pushMap(data.buildOneTimeProduct());

        WritableNativeArray monthlyOffers = new WritableNativeArray();
        // The trial row reads as recurrence 2, period P3D, unit day, price Free, 0 micros, length
        // 3, currency AUD, cycle 1; the paid row has a null cycle, so its map has no cycle key.
        monthlyOffers.pushMap(data.buildOfferMap(
                "p1m",
                "freetrial",
                data.buildSubscriptionPrices(new String[][]{
                        {"2", "P3D", "day", "Free", "0", "3", "AUD", "1"},
                        {"1", "P1M", "month", "$3.99", "3990000", "1", "AUD", null}
                })));
        // The null offerId argument makes buildOfferMap leave the offerId key out for this offer.
        monthlyOffers.pushMap(data.buildOfferMap(
                "p1m",
                null,
                data.buildSubscriptionPrices(new String[][]{
                        {"1", "P1M", "month", "$3.99", "3990000", "1", "AUD", "1"}
                })));
        arr.pushMap(data.buildSubscriptionProduct("a1", "Monthly", monthlyOffers));

        WritableNativeArray quarterlyOffers = new WritableNativeArray();
        quarterlyOffers.pushMap(data.buildOfferMap(
                "p3m",
                "freetrial",
                data.buildSubscriptionPrices(new String[][]{
                        {"2", "P1W", "week", "Free", "0", "1", "AUD", "1"},
                        {"1", "P3M", "month", "$8.99", "8990000", "3", "AUD", null}
                })));
        quarterlyOffers.pushMap(data.buildOfferMap(
                "p3m",
                null,
                data.buildSubscriptionPrices(new String[][]{
                        {"1", "P3M", "month", "$8.99", "8990000", "3", "AUD", null}
                })));
        arr.pushMap(data.buildSubscriptionProduct("a2", "Quarterly", quarterlyOffers));

        WritableNativeArray yearlyOffers = new WritableNativeArray();
        yearlyOffers.pushMap(data.buildOfferMap(
                "p3m",
                "freetrial",
                data.buildSubscriptionPrices(new String[][]{
                        {"2", "P1W", "week", "Free", "0", "1", "AUD", "1"},
                        {"1", "P1Y", "year", "$29.99", "29990000", "1", "AUD", null}
                })));
        yearlyOffers.pushMap(data.buildOfferMap(
                "p3m",
                null,
                data.buildSubscriptionPrices(new String[][]{
                        {"1", "P1Y", "year", "$29.99", "29990000", "1", "AUD", null}
                })));
        arr.pushMap(data.buildSubscriptionProduct("a4", "Yearly", yearlyOffers));
        return arr;
    }

    private WritableNativeMap buildOneTimeProduct() {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("identifier", "io.dortatec.purchases.test.a3");
        map.putString("title", "Telly Plus");
        map.putString("description", "Unlock additional features and remove ads");
        map.putString("name", "Telly Plus (Program Listings: Telly)");
        map.putString("type", "inapp");
        // Holds only price, priceMacros and currencyCode, as BillingMapper's one-time map does;
        // the name key has no counterpart in BillingMapper's output.
        map.putMap("onetime", buildPriceMap("$89.99", 89990000, "AUD"));
        return map;
    }

    private WritableNativeMap buildSubscriptionProduct(
            String suffix,
            String plan,
            WritableNativeArray offers) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("identifier", "io.dortatec.purchases.test." + suffix);
        map.putArray("subscriptions", offers);
        map.putString("title", "Telly Plus - " + plan);
        map.putString("description", "Unlock additional features and remove ads");
        map.putString("name", "Telly Plus - " + plan + " (Program Listings: Telly)");
        map.putString("type", "subs");
        return map;
    }

    /**
     * Used only for the one-time price; the same three keys also appear in every pricing phase
     * map.
     */
    private WritableNativeMap buildPriceMap(String price, int priceMacros, String currency) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("price", price);
        map.putInt("priceMacros", priceMacros);
        map.putString("currencyCode", currency);
        return map;
    }

    private WritableNativeMap buildOfferMap(
            String planId,
            String offerId,
            WritableNativeArray prices) {
        WritableNativeMap map = new WritableNativeMap();
        // offerTags is always present, empty here, whereas BillingMapper omits the key for
        // untagged offers; every offer shares the same constant offerToken.
        map.putArray("offerTags", new WritableNativeArray());
        map.putString("offerToken", "123abc");
        if (offerId != null) {
            map.putString("offerId", offerId);
        }
        map.putString("planId", planId);
        map.putArray("prices", prices);
        return map;
    }

    // Each row: recurrence, period, unit, price, priceMacros, length, currency, cycle (nullable)
    private WritableNativeArray buildSubscriptionPrices(String[][] rows) {
        WritableNativeArray arr = new WritableNativeArray();
        // Each row needs at least eight entries; columns 0, 4 and 5, and column 7 when non-null,
        // go through Integer parsing and throw NumberFormatException on non-numeric text.
        for (String[] r : rows) {
            arr.pushMap(
                    buildPricingPhaseMap(
                            Integer.parseInt(r[0]),
                            r[1],
                            r[2],
                            r[3],
                            Integer.parseInt(r[4]),
                            Integer.parseInt(r[5]),
                            r[6],
                            r[7] != null ? Integer.valueOf(r[7]) : null
                    )
            );
        }
        return arr;
    }

    private WritableNativeMap buildPricingPhaseMap(
            int recurrence,
            String period,
            String unit,
            String price,
            int priceMacros,
            int length,
            String currency,
            Integer cycle) {
        WritableNativeMap map = new WritableNativeMap();
        map.putInt("recurrence", recurrence);
        map.putString("period", period);
        map.putString("unit", unit);
        map.putString("price", price);
        map.putInt("priceMacros", priceMacros);
        map.putInt("length", length);
        map.putString("currencyCode", currency);
        // The cycle key is written only for a non-null cycle, matching rows whose last column is
        // null.
        if (cycle != null) {
            map.putInt("cycle", cycle);
        }
        return map;
    }

    /**
     * Wraps a single receipt as {purchases: [...]}, the shape purchasesToMap returns. Its
     * transaction carries token, quantity 1 and fixed strings instead of the orderId, state and
     * acknowledgement fields BillingMapper writes, and isSandbox is added at receipt level.
     */
    public static WritableNativeMap getTestPurchasesResponse(String productId) {
        WritableNativeMap resp = new WritableNativeMap();
        WritableNativeArray purchasesArr = new WritableNativeArray();
        WritableNativeMap purchase = new WritableNativeMap();
        purchase.putString("receipt", "emulator_receipt");
        purchase.putBoolean("isSandbox", true);
        purchase.putString("identifier", productId);
        WritableNativeMap transaction = new WritableNativeMap();
        transaction.putString("token", "token123");
        transaction.putString("payload", "payload123");
        transaction.putString("signature", "signature123");
        transaction.putInt("timestamp", 123);
        transaction.putInt("quantity", 1);
        WritableNativeArray products = new WritableNativeArray();
        products.pushString(productId);
        transaction.putArray("products", products);
        purchase.putMap("transaction", transaction);
        purchasesArr.pushMap(purchase);
        resp.putArray("purchases", purchasesArr);
        return resp;
    }

    /**
     * Builds the same receipt as the single element inside getTestPurchasesResponse, returned
     * without the purchases wrapper.
     */
    public static WritableNativeMap getTestPurchaseRecord(String productId) {
        WritableNativeMap record = new WritableNativeMap();
        record.putString("receipt", "emulator_receipt");
        record.putBoolean("isSandbox", true);
        record.putString("identifier", productId);
        WritableNativeMap transaction = new WritableNativeMap();
        transaction.putString("token", "token123");
        transaction.putString("payload", "payload123");
        transaction.putString("signature", "signature123");
        transaction.putInt("timestamp", 123);
        transaction.putInt("quantity", 1);
        WritableNativeArray products = new WritableNativeArray();
        products.pushString(productId);
        transaction.putArray("products", products);
        record.putMap("transaction", transaction);
        return record;
    }
}
