// Stand-in for Google Play Billing's PendingPurchasesParams (not served here).
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            if (!oneTimeProducts) throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            return new PendingPurchasesParams();
        }
    }
}
