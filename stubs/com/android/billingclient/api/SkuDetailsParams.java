// Stand-in for Play Billing's SkuDetailsParams (billing 4.x, not served).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final String skuType;
    final List<String> skus;

    private SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String skuType;
        private List<String> skus;

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (skuType == null)
                throw new IllegalArgumentException("SKU type must be set");
            if (skus == null)
                throw new IllegalArgumentException("SKU list must be set");
            return new SkuDetailsParams(skuType, skus);
        }
    }
}
