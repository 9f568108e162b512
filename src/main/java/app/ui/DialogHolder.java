package app.ui;

import androidx.fragment.app.FragmentActivity;

import app.dialog.AlertDialogFragment2;
import async.WaitingDialog;
import promise.Promise;

/**
 * Shows a prepared dialog as the waiting dialog of a promise, with the waiting message (if any) as
 * its message.
 */
public class DialogHolder implements WaitingDialog {

    private final AlertDialogFragment2 dialog;

    public DialogHolder(AlertDialogFragment2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void show(FragmentActivity activity, String message, Promise promise) {
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.showDialog(activity);
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public boolean isShowing() {
        return dialog.isDialogShowing();
    }
}
