package snack;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import async.WaitingDialog;
import promise.Promise;

/**
 * Shows a prepared snackbar as the waiting dialog of a promise, with the waiting message (if any)
 * as its text. With auto dismiss, the snackbar goes away by itself once the promise is settled.
 */
public class SnackbarHandle implements WaitingDialog {

    private final Snackbar snackbar;
    private boolean autoDismiss;

    public SnackbarHandle(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public SnackbarHandle setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    @Override
    public void show(FragmentActivity activity, String message, Promise promise) {
        if (message != null)
            snackbar.setText(message);
        if (autoDismiss && promise != null)
            promise.onFinally(result -> activity.runOnUiThread(this::dismiss));
        snackbar.show();
    }

    @Override
    public void dismiss() {
        snackbar.dismiss();
    }

    @Override
    public boolean isShowing() {
        return snackbar.isShown();
    }
}
