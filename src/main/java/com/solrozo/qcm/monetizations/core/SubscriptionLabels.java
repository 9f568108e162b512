package com.solrozo.qcm.monetizations.core;

import android.content.Context;

import app.resources3.StringResources;

public abstract class SubscriptionLabels {

    /**
     * Only a name equal to "P1M", ignoring case, gets the month label. Anything else, null
     * included, gets the default period label.
     */
    public static String periodLabel(Context context, SkuProduct sku) {

        return "P1M".equalsIgnoreCase(sku.getName())
                ? "1 " + context.getString(StringResources.monthLabel)
                : "1 " + context.getString(StringResources.defaultPeriodLabel);
    }

    /**
     * True for an entitlement that a store purchase gave (it carries the purchase's order id);
     * trials, activation codes and null are not.
     */
    public static boolean isPurchasedEntitlement(Entitlement entitlement) {
        return entitlement != null && entitlement.extras.containsKey("orderId");
    }
}
