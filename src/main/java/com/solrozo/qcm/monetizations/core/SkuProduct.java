/*
 * Combines the app's ProductInfo (texts, icon, code) with the store's SkuDetails for one product.
 * Title and short description prefer ProductInfo and fall back to SkuDetails, while the name
 * prefers the store's subscription period and falls back to ProductInfo. The constants are the
 * billing type strings and the two confirmation modes.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.SkuDetails;
import com.quasatro.core.interfaces.IconItem;

import utils.ResourceUtils;

public class SkuProduct implements IconItem, SkuItem {

    public static final String SKU_TYPE_SUBS = "subs";
    public static final String SKU_TYPE_INAPP = "inapp";

    public static final String CONFIRMATION_TYPE_ACKNOWLEDGE= "acknowledge";
    public static final String CONFIRMATION_TYPE_CONSUME = "consume";

    public final ProductInfo info;
    public final SkuDetails skuDetails;

    public SkuProduct(ProductInfo info, SkuDetails skuDetails) {
        this.info = info;
        this.skuDetails = skuDetails;
    }

    public String getName() {
        String name;

        // A subscription gives a period such as "P1M", which SubscriptionLabels.periodLabel
        // compares against; an empty or absent period falls back to fallbackName.
        name = skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
        if (name == null || name.length() == 0)
            name = info.fallbackName;

        return name;
    }

    public float getPriceValue() {
        // Micros become units: 4990000 gives 4.99f; no details gives 0.
        return skuDetails != null ? skuDetails.getPriceAmountMicros() / 1000000f : 0;
    }

    public String getCode() {
        return info.code;
    }

    public String getIdentifier() {
        return info.identifier;
    }

    @Override
    public float getContentLength() {
        return info.contentLength;
    }

    @Override
    public String getCurrency() {

        if (skuDetails == null)
            return null;

        // Splits on whitespace. One token falls back to getPriceCurrencyCode(), two tokens return the last one, and
        // three or more return the second to last, so "a b c" gives "b".
        String[] tmp = skuDetails.getPrice().split("\\s");

        if (tmp.length < 2)
            return skuDetails.getPriceCurrencyCode();

        return tmp[tmp.length - ( tmp.length < 3 ? 1 : 2)];

    }

    @Override
    public String getDescription() {
        return info.description;
    }

    @Override
    public String getDisplayablePrice() {
        // Any dot in the formatted amount becomes a comma.
        return ResourceUtils.format(skuDetails.getPriceAmountMicros() / 1000000.0d).replace(".",",");
    }

    @Override
    public String getIconUri() {

        // A text icon wins over a resource id, and the id is returned as its decimal string.
        CharSequence text = info.getIconText();

        if (text != null) {
            return text.toString();
        }

        Integer iconResId = info.getIconResId();

        return iconResId !=null ? iconResId.toString() : null;
    }

    @Override
    public String getShortDescription() {
        // Null only when both ProductInfo and SkuDetails lack a short description.
        return info.shortDescription != null ? info.shortDescription : (skuDetails!=null?skuDetails.getDescription():null);
    }

    @Override
    public String  getSku() {
        return skuDetails!=null? skuDetails.getSku():null;
    }

    @Override
    public String getSkuType() {
        return skuDetails!=null?skuDetails.getType():null;
    }

    @Override
    public String getTitle() {
        return info.title !=null?info.title: (skuDetails!=null?skuDetails.getTitle():null);
    }

    public static class ProductInfo {
        public final String productId;
        public final String productType;
        public final String title;
        public final String category;
        public final String shortDescription;
        public final String description;
        public final String identifier;
        public final String code;
        public final String fallbackName;
        /**
         * Defaults to 1.0 when built through the shorter constructors.
         */
        final float contentLength;
        final Object icon;

        public ProductInfo(final String productId, final String productType, final String title, final String category, final String shortDescription, final String description, final String identifier, final String code) {
           // Leaves icon and fallbackName null.
           this(productId, productType, title, category, shortDescription, description, identifier, code, null, null);
        }

        public ProductInfo(final String productId, final String productType, final String title, final String category, final String shortDescription, final String description, final String identifier, final String code, Object icon, final String fallbackName) {
            this(productId, productType, title, category, shortDescription, description, identifier, code, icon, fallbackName, 1.f);
        }

        public ProductInfo(final String productId, final String productType, final String title, final String category, final String shortDescription, final String description, final String identifier, final String code, Object icon, final String fallbackName, float contentLength) {
            super();

            this.productId = productId;
            this.productType = productType;
            this.icon = icon;
            this.title = title;
            this.category = category;
            this.shortDescription = shortDescription;
            this.description = description;
            this.identifier = identifier;
            this.code = code;
            this.fallbackName = fallbackName;
            this.contentLength = contentLength;
        }

        public Integer getIconResId() {

            // Only an Integer icon gives a resource id; any other type gives null.
            final Integer resId = icon != null && icon instanceof Integer ? ((Integer) icon).intValue() : null;
            return resId;
        }

        public CharSequence getIconText() {
            // Only a CharSequence icon gives text, converted with toString.
            final CharSequence text = icon != null && icon instanceof CharSequence ? icon.toString() : null;
            return text;
        }
    }
}
