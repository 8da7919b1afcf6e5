// Stand-in for Google Play Billing's Purchase (not served here): the receipt JSON and its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }

    String getProductId() {
        return parsed.optString("productId");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
