package premium.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.maker.R;

import app.dialogs2.MessageDialog2;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

/**
 * Tells the user what offline mode means: what stays available without the internet. The mode
 * adds the explanation of the case that led here (MODE_ADS_FEATURE: a feature unlocked by ads).
 */
public final class OfflineModeDialog {

    /**
     * The general explanation only.
     */
    public static final int MODE_GENERAL = 0;
    /**
     * The user chose offline mode on a feature that needs an ad to be unlocked.
     */
    public static final int MODE_ADS_FEATURE = 16;

    private final FragmentActivity activity;
    private final MessageDialog2 dialog;

    private OfflineModeDialog(FragmentActivity activity, MessageDialog2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Shows the dialog with the general explanation.
     */
    public static OfflineModeDialog show(FragmentActivity activity) {
        MessageDialog2 dialog = MessageDialog2.showInfo(activity, LayoutIds.ic_offline,
                activity.getString(StringResources.offline_mode), activity.getString(R.string.offline_mode_info));
        return new OfflineModeDialog(activity, dialog);
    }

    /**
     * Sets the case explained (MODE_* flags); the message is updated at once.
     */
    public OfflineModeDialog setMode(int mode) {
        String message = activity.getString(R.string.offline_mode_info);
        if ((mode & MODE_ADS_FEATURE) != 0) {
            message += "<br/><br/>" + activity.getString(R.string.offline_mode_ads_info);
        }
        dialog.setMessage(message);
        return this;
    }

    /**
     * Called once the dialog is closed.
     */
    public OfflineModeDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setDismissListener(listener);
        return this;
    }
}
