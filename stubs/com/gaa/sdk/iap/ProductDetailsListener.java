// Stand-in for ONE store IAP's ProductDetailsListener (not served here).
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
}
