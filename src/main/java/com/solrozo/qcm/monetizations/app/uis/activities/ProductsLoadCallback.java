package com.solrozo.qcm.monetizations.app.uis.activities;

import java.util.List;

import app.io2.DeferredPromise;
import promise.Promise;

import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.SkuProduct;

/**
 * Once billing is ready, queries the activation-code packs and puts them in the shop's list; the
 * shop's promise settles when the list is filled, or fails with the query.
 */
class ProductsLoadCallback implements Promise.PromiseListener<BillingManager> {
    final ActivationCodeShopActivity activity;
    final BillingProductManager productManager;
    final DeferredPromise promise;
    final Promise.PromiseListener errorListener;

    ProductsLoadCallback(ActivationCodeShopActivity activity, BillingProductManager productManager, DeferredPromise promise,
                         Promise.PromiseListener errorListener) {
        this.activity = activity;
        this.productManager = productManager;
        this.promise = promise;
        this.errorListener = errorListener;
    }

    @Override
    public void onPromise(BillingManager billingManager) {
        productManager.queryInAppProducts()
                .thenOn(packs -> onPacksLoaded((List<SkuProduct>) packs))
                .onError(errorListener);
    }

    private void onPacksLoaded(List<SkuProduct> packs) {
        promise.forwardTo(activity.loadPacks(packs));
    }
}
