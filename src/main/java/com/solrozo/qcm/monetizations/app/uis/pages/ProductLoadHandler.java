/*
 * Continues the product load that ProductListPage.loadProducts starts once billing is initialized.
 * It asks BillingProductManager for a product source and passes the resulting triplet of all,
 * excluded and purchased products to the page's createLoadTask. Any failure goes to the page's
 * error listener.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import promise.Promise;
import app.io2.Triplet;

import android.view.View;

import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.BillingManager;

import java.util.List;

class ProductLoadHandler implements Promise.PromiseListener<BillingManager> {
    private final Promise.PromiseListener<Throwable> errorListener;
    private final BillingProductManager productManager;
    private final ProductListPage page;

    ProductLoadHandler(ProductListPage outer, BillingProductManager productManager, Promise.PromiseListener<Throwable> errorListener) {
        this.page = outer;
        this.productManager = productManager;
        this.errorListener = errorListener;
    }

    /**
     * Called when billing is ready: loads products from the source.
     */ 
    @Override
    public void onPromise( BillingManager billingManager) {
        // The cast fixes the listener's generic type for the method reference; the billingManager
        // argument itself is not used.
        productManager.createProductSource().thenOn((Promise.PromiseListener<Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>>>) this::onProductsLoaded).onError(errorListener);
    }

    /**
     * Called when products are loaded: applies them and shows the list.
     */ 
    private void onProductsLoaded(Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> products) {
        page.createLoadTask(products);

        // The list is shown and the loading state hidden right away, while the background task
        // from createLoadTask may still be applying the products.
        page.productList.setVisibility(View.VISIBLE);
        page.loadingView.setVisibility(View.GONE);
    }

}
