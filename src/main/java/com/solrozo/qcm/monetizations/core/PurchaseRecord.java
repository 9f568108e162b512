/*
 * Keeps the fields of a Play Billing PurchaseHistoryRecord with its product type, and turns them
 * back into a PurchaseInfo by rebuilding purchase JSON.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRecord {

    private final long purchaseTime;
    private final String type;
    private final List skus;
    private final String signature;
    private final String purchaseToken;
    private final String payload;

    PurchaseRecord(PurchaseHistoryRecord item, String type) {
        this.type = type;
        this.skus = item.getSkus();
        this.purchaseTime = item.getPurchaseTime();
        this.signature = item.getSignature();
        this.purchaseToken = item.getPurchaseToken();
        this.payload = item.getPurchaseToken();
    }

    /**
     * Builds JSON with a productId array, purchaseTime, purchaseToken and developerPayload, then
     * parses it with the signature into a Purchase; any exception yields null.
     */
    public PurchaseInfo toPurchaseInfo() {
        try {
            JSONObject json = new JSONObject();
            JSONArray skuArray = new JSONArray();

            if (skus != null) {
                for(Object str : skus) {
                    skuArray.put(str);
                }
            }
            json.put("productId", skuArray);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseToken", purchaseToken);
            json.put("developerPayload", payload);
            Purchase purchase = new Purchase(json.toString(), signature);

            return new PurchaseInfo(purchase, type);
        } catch (Exception e) {
            return null;
        }
    }

    public String getFirstSku() {
        // The first sku is cast to String; a null or empty list yields null.
        return skus != null && !skus.isEmpty() ? (String) skus.get(0) : null;
    }
}
