// Stand-in for ONE store IAP's QueryPurchasesListener (not served here).
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
