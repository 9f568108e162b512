/*
 * Handles the billing result of a purchase started by PurchaseTask. On success it looks the
 * product up again by the stored adapter position, records it in the page's purchased list and
 * notifies the page's selection listener.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.SkuItem;
import com.solrozo.qcm.monetizations.core.BillingManager;

class PurchaseCallback implements BillingManager.PurchaseCallback {
    private final PurchaseTask task;

    PurchaseCallback(PurchaseTask outer) {
        this.task = outer;
    }

    /**
     * Called when purchase succeeds: records the product and notifies listeners.
     */ 
    @Override
    public void onSuccess( Object purchaseInfo) {
        // Returns without action when the stored position is past the end of the current list.
        if (task.page.productAdapter.getItemCount() <= task.position) {
            return;
        }
        SkuItem item = (SkuItem) task.page.productAdapter.getItemAt(task.position);
        // Only PremiumFeatureProduct items are recorded; any other SkuItem type ends the callback.
        if (!(item instanceof PremiumFeatureProduct)) {
            return;
        }
        PremiumFeatureProduct premiumFeatureProduct = (PremiumFeatureProduct) item;
        // This entry lasts until the next applyProducts clears and refills the list.
        task.page.purchasedProducts.add(premiumFeatureProduct);

        if(task.page.productSelectionListener != null ) {
            task.page.productSelectionListener.onProductSelected( premiumFeatureProduct );
        }
    }
}
