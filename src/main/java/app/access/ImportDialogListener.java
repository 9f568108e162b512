/*
 * Handles the buttons of the dialog shown when an import fails premium validation. A positive
 * click asks PremiumDialogs for a feature promise, and onImportResult runs when it settles. State
 * 255 yields a premium dialog; cancelling it shows a toast and re-shows the import dialog with a
 * new button listener. Any other state shows an "unavailable" toast and re-shows the import
 * dialog. The handler supplies the activity for every toast and dialog.
 */
package app.access;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.resources3.StringResources;

import android.content.DialogInterface;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.utils.QcmCertificateChecks;

import premium.dialogs.PremiumDialogs;

class ImportDialogListener implements AlertDialogFragment2.ButtonClickListener {
    final ProUpgradeInviteManager.QcmImportHandler handler;
    final QcmCertificateChecks.ValidationException validationException;

    ImportDialogListener(ProUpgradeInviteManager.QcmImportHandler handler, QcmCertificateChecks.ValidationException validationException) {
        this.handler = handler;
        this.validationException = validationException;
    }

    /**
     * The dialog argument is the import dialog that was clicked. It is re-shown in both branches
     * so the user can pick again.
     */
    private void onImportResult(AlertDialogFragment2 dialog, Promise.PromiseResult result) {
        // code 255 carries the premium dialog as its value
        if (result.getState() == 255) {
            AlertDialogFragment2 bpd = (AlertDialogFragment2) result.getResult();
            bpd.setCanceledOnTouchOutside2(false).addCancelListener(dialogInterface -> {
                onDismissed(dialog, bpd, dialogInterface);
            });
        } else {
            ToastUtils.makeToastFromResource(handler.activity, StringResources.premiumDialogUnavailableToast, Toast.LENGTH_SHORT).show();
            dialog.showDialog(this.handler.activity);
        }
    }

    /**
     * The new button listener passes the premium dialog first and the import dialog second into
     * handleChoice.
     */
    private void onDismissed(AlertDialogFragment2 dialog, AlertDialogFragment2 bpd, DialogInterface dialogInterface) {
        ToastUtils.makeToastFromResource(this.handler.activity, StringResources.premiumDialogCanceledToast, Toast.LENGTH_SHORT).show();
        dialog.takeButtonClickListeners();
        dialog.addButtonClickListener((dialog2, whichButton) -> {
            this.handleChoice(bpd, dialog, dialog2, whichButton);
        });
        dialog.showDialog(this.handler.activity);
    }

    /**
     * Here the first parameter receives the premium dialog and the second the import dialog. A
     * positive button re-shows the premium dialog. Any other button goes to onClick with the
     * import dialog, and onClick ignores non-positive buttons.
     */
    private void handleChoice(AlertDialogFragment2 dialog, AlertDialogFragment2 bpd, AlertDialogFragment2 dialog2, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE)
            dialog.showDialog(this.handler.activity);
        else this.onClick(bpd, whichButton);
    }

    @Override
    public void onClick(AlertDialogFragment2 dialog, int whichButton) {
        // Only the positive button starts the premium flow; other buttons fall through with no
        // action.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            PremiumDialogs.createFeaturePromise(this.handler.activity, this.validationException)
                    .onFinally(result -> this.onImportResult(dialog, result));
        }
    }
}
