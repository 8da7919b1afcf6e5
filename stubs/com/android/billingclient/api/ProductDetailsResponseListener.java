// Stand-in for Google Play Billing's ProductDetailsResponseListener (PBL 8 shape, not served here).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
