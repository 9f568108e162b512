/*
 * Starts a purchase for one product from the list page: a toast announces it, then BillingManager
 * launches the subscription flow with a PurchaseCallback bound to this task.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.monetizations.core.SkuItem;
import com.solrozo.qcm.monetizations.core.BillingManager;

import app.resources3.StringResources;

class PurchaseTask implements Runnable {
    /**
     * Adapter position of the clicked item; PurchaseCallback uses it to find the item again on
     * success.
     */
    final int position;
    final ProductListPage page;
    final SkuItem product;

    PurchaseTask(ProductListPage outer, SkuItem product, int position) {
        this.page = outer;
        this.product = product;
        this.position = position;
    }

    /**
     * Runs the purchase flow: shows a toast and starts the billing flow.
     */ 
    @Override // java.lang.Runnable
    public void run() {
        ToastUtils.makeToastFromResource(this.page.getContext(), StringResources.purchase_starting, 1).show();
        // The page's activity hosts the billing flow, and the SKU id and type come from the
        // clicked item.
        BillingManager.getInstance().launchSubscriptionFlow(this.page.getActivity(), this.product.getSku(), this.product.getSkuType(), new PurchaseCallback(this));
    }
}
