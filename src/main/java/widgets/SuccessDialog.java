package widgets;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.maker.R;

import app.dialogs2.MessageDialog2;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

/**
 * Tells the user that the activation code was accepted; the callback learns whether the user
 * confirmed (OK) or left the dialog another way.
 */
public class SuccessDialog {

    /**
     * Told once the dialog is answered.
     */
    public interface Callback {
        void onResult(boolean confirmed);
    }

    private final FragmentActivity activity;
    private MessageDialog2 dialog;

    public SuccessDialog(FragmentActivity activity) {
        this.activity = activity;
    }

    public void show(Callback callback) {
        dialog = MessageDialog2.showDialog(activity, LayoutIds.ic_success,
                activity.getString(R.string.activation_success_title),
                activity.getString(R.string.activation_success_message),
                new String[]{activity.getString(StringResources.message_button)},
                result -> callback.onResult(result instanceof Integer
                        && (Integer) result == DialogInterface.BUTTON_POSITIVE));
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
