// Stand-in for the Play billing client's PurchaseHistoryRecord: its JSON and signature. Each
// accessor reads that JSON.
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

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public List<String> getProducts() {
        // Reads only productIds, while the real class falls back to a single productId field.
        return Purchase.strings(json.optJSONArray("productIds"));
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public int getQuantity() {
        return json.optInt("quantity");
    }

    public String getSignature() {
        return signature;
    }
}
