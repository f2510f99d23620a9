// Stand-in for the Play billing client's PurchaseHistoryRecord: its JSON and signature. Each
// accessor reads that JSON: a() developer payload, c() products, d() time, e() the JSON itself,
// f() quantity, g() signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("developerPayload");
    }

    public List<String> c() {
        return Purchase.strings(json.optJSONArray("productIds"));
    }

    public long d() {
        return json.optLong("purchaseTime");
    }

    public String e() {
        return originalJson;
    }

    public int f() {
        return json.optInt("quantity");
    }

    public String g() {
        return signature;
    }
}
