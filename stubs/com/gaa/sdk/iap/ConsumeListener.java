// Stand-in for ONE store IAP's ConsumeListener (not served here).
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
