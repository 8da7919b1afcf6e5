// Stand-in for ONE store IAP's ProductDetailsParams (not served here).
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetailsParams {
    private final List<String> productIdList;
    private final String productType;

    private ProductDetailsParams(List<String> productIdList, String productType) {
        this.productIdList = productIdList;
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getProductIdList() {
        return productIdList;
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private List<String> productIdList = new ArrayList<>();
        private String productType;

        private Builder() {
        }

        public Builder setProductIdList(List<String> productIdList) {
            this.productIdList = new ArrayList<>(productIdList);
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            if (productIdList.isEmpty()) throw new IllegalArgumentException("Product id list must be set");
            if (productType == null) throw new IllegalArgumentException("Product type must be set");
            return new ProductDetailsParams(productIdList, productType);
        }
    }
}
