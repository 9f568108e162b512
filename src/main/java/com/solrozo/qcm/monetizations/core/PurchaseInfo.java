/*
 * Wraps a Play Billing Purchase together with its product type string and exposes the fields that
 * Entitlement.fromPurchase copies. Only the first sku is used, and getId is the order id.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseInfo {

    Purchase purchase;
    String type;

    PurchaseInfo(Purchase purchase, String type) {
        this.purchase = purchase;
        this.type = type;
    }

    public static String firstSku(Purchase purchase) {
        List<String> tmp = purchase.getSkus();
        // A purchase with an empty sku list gives null.
        return tmp.isEmpty() ? null : tmp.get(0);
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getId() {
        return getOrderId();
    }

    public String getPayload() {
        return purchase.getDeveloperPayload();
    }

    public String getSku() {
        return firstSku(purchase);
    }

    long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public String getType() {
        return type;
    }

    public boolean isAutoRenewing() {
        return purchase.isAutoRenewing();
    }
}
