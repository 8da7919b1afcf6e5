// Stand-in for ONE store IAP's ProductDetail (not served here): an in-app product of the catalogue.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetail {
    private final String productId;
    private final String title;
    private final String type;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    ProductDetail(String productId, String title, String type, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("productId", productId)
                    .put("type", type)
                    .put("title", title)
                    .put("price", String.valueOf(priceAmountMicros / 1000000))
                    .put("priceCurrencyCode", priceCurrencyCode)
                    .put("priceAmountMicros", priceAmountMicros)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
