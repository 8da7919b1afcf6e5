// Stand-in for ONE store IAP's PurchaseFlowParams (not served here).
package com.gaa.sdk.iap;

public final class PurchaseFlowParams {
    private final String productId;
    private final String productName;
    private final String developerPayload;
    private final String productType;

    private PurchaseFlowParams(Builder b) {
        this.productId = b.productId;
        this.productName = b.productName;
        this.developerPayload = b.developerPayload;
        this.productType = b.productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductId() {
        return productId;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    public static final class Builder {
        private String productId;
        private String productName;
        private String developerPayload;
        private String productType;

        private Builder() {
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public PurchaseFlowParams build() {
            if (productId == null) throw new IllegalArgumentException("Product id must be set");
            if (productType == null) throw new IllegalArgumentException("Product type must be set");
            return new PurchaseFlowParams(this);
        }
    }
}
