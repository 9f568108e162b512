// Stand-in for Play Billing's SkuDetails (billing 4.x, not served): the product JSON of the store.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This stub keeps Object's equals and hashCode, so two details built from the same JSON are not
 * equal, unlike Play Billing, whose SkuDetails compares the original JSON.
 */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
        if (getSku().isEmpty())
            throw new IllegalArgumentException("SKU cannot be empty.");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }
}
