// Stand-in for ONE store IAP's PurchaseClientStateListener (not served here).
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
