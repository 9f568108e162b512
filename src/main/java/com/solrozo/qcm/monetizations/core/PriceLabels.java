package com.solrozo.qcm.monetizations.core;

import android.content.Context;

/**
 * The price of a product as the store labels it.
 */
public abstract class PriceLabels {

    /**
     * The store's own formatted price, currency included; empty while the store has given no
     * details for the product.
     */
    public static String format(Context context, SkuProduct product) {
        return product.skuDetails != null ? product.skuDetails.getPrice() : "";
    }
}
