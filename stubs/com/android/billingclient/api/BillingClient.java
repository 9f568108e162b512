// Stand-in for Play Billing's BillingClient (the SkuDetails-era API of billing 4.x, not served).
// There is no store in this build: the client connects, owns no purchase and finds no product, so
// the app sees an unpaid user. Only a test's own call adds a purchase (addTestPurchase) or a
// product (addTestProduct). Answers come at once, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<Purchase>> history = new HashMap<>();
    private static final List<SkuDetails> products = new ArrayList<>();

    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: records a purchase of the given type as Google Play would after a payment. */
    public static void addTestPurchase(String skuType, Purchase purchase) {
        synchronized (owned) {
            owned.computeIfAbsent(skuType, t -> new ArrayList<>()).add(purchase);
            history.computeIfAbsent(skuType, t -> new ArrayList<>()).add(purchase);
        }
    }

    /** Test hook: lists a product in the store, with its details as Google Play gives them. */
    public static void addTestProduct(SkuDetails details) {
        synchronized (owned) {
            products.add(details);
        }
    }

    /** Test hook: forgets every purchase and product added by addTestPurchase / addTestProduct. */
    public static void clearTestPurchases() {
        synchronized (owned) {
            owned.clear();
            history.clear();
            products.clear();
        }
    }

    /**
     * Unlike Play Billing, which binds to the Play Store service and answers later on the main
     * thread, this stub marks itself ready and reports OK at once on the calling thread. It never
     * calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(), ready ? copy(owned, skuType) : new ArrayList<>());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            listener.onPurchaseHistoryResponse(result(), null);
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : copy(history, skuType))
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onPurchaseHistoryResponse(result(), records);
    }

    /** The store of this build sells nothing: only a product a test listed is found. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (owned) {
            for (SkuDetails details : products)
                if (ready && details.getType().equals(params.skuType) && params.skus.contains(details.getSku()))
                    found.add(details);
        }
        listener.onSkuDetailsResponse(result(), found);
    }

    /**
     * Unlike the library, this never opens a purchase screen: a ready client always answers
     * ITEM_UNAVAILABLE, so no new purchase is ever made.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result();
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The item " + params.skuDetails.getSku() + " is not sold in this build");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken, false);
        if (purchase != null)
            purchase.acknowledgedByClient = true;
        listener.onAcknowledgePurchaseResponse(purchase != null || !ready ? result() : notOwned());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken, true);
        listener.onConsumeResponse(purchase != null || !ready ? result() : notOwned(), params.purchaseToken);
    }

    private BillingResult result() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    private Purchase find(String token, boolean remove) {
        if (!ready)
            return null;
        synchronized (owned) {
            for (List<Purchase> purchases : owned.values())
                for (Purchase purchase : purchases)
                    if (purchase.getPurchaseToken().equals(token)) {
                        if (remove)
                            purchases.remove(purchase);
                        return purchase;
                    }
        }
        return null;
    }

    private static List<Purchase> copy(Map<String, List<Purchase>> map, String skuType) {
        synchronized (owned) {
            List<Purchase> purchases = map.get(skuType);
            return purchases != null ? new ArrayList<>(purchases) : new ArrayList<>();
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        /**
         * The listener given to setListener is not kept, so no purchase update ever reaches it in
         * this stub.
         */
        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases)
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient();
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
