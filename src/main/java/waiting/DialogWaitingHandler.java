/*
 * Gates DialogHolder.show on an active flag that starts false, so no dialog appears until
 * setActive(true); setActive returns the handler for chaining.
 */
package waiting;

import androidx.fragment.app.FragmentActivity;

import app.dialog.AlertDialogFragment2;
import app.ui.DialogHolder;
import promise.Promise;

/**
 * A DialogHolder that shows its dialog only while it is active.
 */
public class DialogWaitingHandler extends DialogHolder {

    boolean active;

    public DialogWaitingHandler(AlertDialogFragment2 dialog) {
        super(dialog);
    }

    public DialogWaitingHandler setActive(boolean active) {
        this.active = active;
        return this;
    }

    @Override
    public void show(FragmentActivity activity, String message, Promise promise) {
        // While inactive, the call is dropped and the promise is not passed on.
        if (active)
            super.show(activity, message, promise);
    }
}
