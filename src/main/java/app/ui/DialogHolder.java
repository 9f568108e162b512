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
    private boolean dismissOnResult;

    public DialogHolder(AlertDialogFragment2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void show(FragmentActivity activity, String message, Promise promise) {
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.showDialog(activity);
        // Closes itself once the promise ends, even where the waiter does not (finishing screen).
        if (dismissOnResult && promise != null) {
            promise.onFinally(result -> dismiss());
        }
    }

    public DialogHolder setDismissOnResult(boolean dismissOnResult) {
        this.dismissOnResult = dismissOnResult;
        return this;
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
