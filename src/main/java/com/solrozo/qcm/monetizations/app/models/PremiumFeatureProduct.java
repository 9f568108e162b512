package com.solrozo.qcm.monetizations.app.models;

import com.solrozo.qcm.monetizations.core.SkuProduct;

/**
 * A premium feature sold on its own in the store ("feature_access_..." products).
 */
public class PremiumFeatureProduct extends SkuProduct {

    public PremiumFeatureProduct(SkuProduct product) {
        super(product.info, product.skuDetails);
    }
}
