/*
 * Describes a purchasable item for display: price, currency, type, sku, content length, short
 * description.
 */
package com.solrozo.qcm.monetizations.core;

import com.quasatro.core.interfaces.IconItem;

public interface SkuItem extends IconItem {
    float getContentLength();

    String getCurrency();

    String getDisplayablePrice();

    String getSkuType();

    String getShortDescription();

    String getSku();
}
