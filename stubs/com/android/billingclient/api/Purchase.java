// Stand-in for the Play billing client's Purchase: its JSON, as the store wrote it, and the
// signature. Each accessor reads that JSON: a() account identifiers, b() developer payload,
// c() order id, e() package, f() products, g() state, h() time, i() the JSON itself,
// j() signature, k() acknowledged, l() auto-renewing.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public AccountIdentifiers a() {
        String accountId = json.optString("obfuscatedAccountId", null);
        String profileId = json.optString("obfuscatedProfileId", null);
        return accountId == null && profileId == null
                ? null : new AccountIdentifiers(accountId, profileId);
    }

    public String b() {
        return json.optString("developerPayload");
    }

    public String c() {
        return json.optString("orderId");
    }

    public String e() {
        return json.optString("packageName");
    }

    public List<String> f() {
        return strings(json.optJSONArray("productIds"));
    }

    public int g() {
        return json.optInt("purchaseState");
    }

    public long h() {
        return json.optLong("purchaseTime");
    }

    public String i() {
        return originalJson;
    }

    public String j() {
        return signature;
    }

    public boolean k() {
        return json.optBoolean("acknowledged");
    }

    public boolean l() {
        return json.optBoolean("autoRenewing");
    }

    /** a() the account id, b() the profile id that the billing flow was given. */
    public static final class AccountIdentifiers {
        private final String accountId;
        private final String profileId;

        AccountIdentifiers(String accountId, String profileId) {
            this.accountId = accountId;
            this.profileId = profileId;
        }

        public String a() {
            return accountId;
        }

        public String b() {
            return profileId;
        }
    }
}
