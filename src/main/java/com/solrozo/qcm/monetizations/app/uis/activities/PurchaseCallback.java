/*
 * Receives the billing result of a pack purchase started from ActivationCodeShopActivity and
 * registers the licence for that pack. On billing success it calls
 * LicenceStoreManager.purchaseLicence under a non-cancelable progress dialog. Loaded licences are
 * then shown in a licence dialog. A failure instead shows an error dialog whose retry repeats only
 * the licence step with the same PurchaseInfo. The progress dialog is cancelled in onFinally
 * whatever the outcome.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;

import app.io2.PromiseFactory;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import com.solrozo.qcm.monetizations.app.engines.LicenceStoreManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.SkuItem;

import premium.dialogs.LicenceDialogs;

import java.util.List;

class PurchaseCallback implements BillingManager.PurchaseCallback{
    final ActivationCodeShopActivity activity;
    final SkuItem item;

    PurchaseCallback(ActivationCodeShopActivity activity, SkuItem item){
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passed as the error handler of purchaseLicence; it takes no action.
     */
    private static void ignoreLicenceError(Throwable e, PromiseFactory p){
    }

    private void onLicencesLoaded(List licenceInfos){
        LicenceDialogs.showLicences(activity, licenceInfos);
    }
    /**
     * Only a choice of -1 retries; any other button just closes the error dialog.
     */
    private void onRetryChoice(BillingManager.PurchaseInfo info, AlertDialogFragment2 df, int choice){
        if(choice==-1){
            startLicencePurchase(info);
        }
    }

    private void showPurchaseError(BillingManager.PurchaseInfo info, Throwable e){
        e.printStackTrace();
        String message = activity.getString(StringResources.licence_purchase_failed_message);
        PurchaseCallback self = this;
        DialogUtils.buildMessageDialog(
          activity,
          LayoutIds.ic_error,
          activity.getString(StringResources.licence_purchase_failed_title),
          message, new String[]{
            activity.getString(StringResources.action_retry),
            activity.getString(StringResources.action_cancel)
          },(dialog, button) -> self.onRetryChoice(info, dialog, (int)button)
        );
    }

    private static void dismissDialog(ProgressDialogFragment progressDialog, Promise.PromiseResult result){
        progressDialog.cancelDialog();
    }

    @Override
    public void onSuccess(Object info) {
        startLicencePurchase((BillingManager.PurchaseInfo) info);
    }

    /**
     * Public so a retry can rerun the licence registration without going through billing again.
     */
    public void startLicencePurchase(BillingManager.PurchaseInfo info){
        ProgressDialogFragment progressDialog = ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.licence_purchase_progress)).disableCancelable();
        LicenceStoreManager.getInstance()
          .purchaseLicence(item, info, (e, p)->ignoreLicenceError(e, p))
          .onSuccess(
            ((licenceInfos -> onLicencesLoaded((List) licenceInfos)))
          ).onError(
            ((error -> showPurchaseError(info, (Throwable) error)))
          ).onFinally(
            ((result -> dismissDialog(progressDialog, (Promise.PromiseResult) result)))
          );
    }
}
