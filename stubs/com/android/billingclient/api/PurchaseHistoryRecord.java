// Stand-in for Play Billing's PurchaseHistoryRecord (billing 4.x, not served).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class PurchaseHistoryRecord {
    private final String signature;
    /**
     * Unlike the library, this stub keeps no original JSON and offers no getOriginalJson.
     */
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getSkus() {
        return Purchase.skusOf(json);
    }
}
