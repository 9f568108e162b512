package async;

import androidx.fragment.app.FragmentActivity;

import promise.Promise;

/**
 * A dialog shown while a promise is pending.
 */
public interface WaitingDialog {

    void show(FragmentActivity activity, String message, Promise promise);

    void dismiss();

    boolean isShowing();
}
