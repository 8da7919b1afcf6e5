// Stand-in for ONE store IAP's PurchaseData (not served here): the receipt JSON and its signature.
package com.gaa.sdk.iap;

import org.json.JSONObject;

public class PurchaseData {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public PurchaseData(String jsonPurchaseInfo) {
        this(jsonPurchaseInfo, "");
    }

    public PurchaseData(String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json;
        try {
            json = new JSONObject(jsonPurchaseInfo);
        } catch (org.json.JSONException e) {
            json = new JSONObject();
        }
        this.parsed = json;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getProductId() {
        return parsed.optString("productId");
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }
}
