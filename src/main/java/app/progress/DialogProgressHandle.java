package app.progress;

import androidx.fragment.app.FragmentActivity;

import app.dialog.ProgressDialogFragment;
import async.WaitingDialog;
import promise.Promise;

/**
 * Shows a progress dialog as the waiting dialog of a promise, with the waiting message (if any)
 * as its message.
 */
public class DialogProgressHandle implements WaitingDialog {
    private final ProgressDialogFragment dialog;

    public DialogProgressHandle(ProgressDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void show(FragmentActivity activity, String message, Promise promise) {
        if (message != null) {
            dialog.setMessage(message);
        }
        if (activity != null && !activity.isFinishing() && !dialog.isAdded()) {
            dialog.show(activity.getSupportFragmentManager(), "progress");
        }
    }

    @Override
    public void dismiss() {
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public boolean isShowing() {
        return dialog.isDialogShowing();
    }
}
