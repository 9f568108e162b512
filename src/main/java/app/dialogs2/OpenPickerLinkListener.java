/*
 * Link listener that opens the stored QPackage with AppLinkUtils.openPackage when any link is
 * clicked, whatever the link's text or address; long clicks do nothing.
 */
package app.dialogs2;

import android.app.Activity;

import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.io.QPackage;

import links.LinkDialog;

class OpenPickerLinkListener implements LinkDialog.LinkClickListener {
    final EditCopyTask editCopyTask;
    final Activity activity;
    final QPackage qPackage;

    OpenPickerLinkListener(EditCopyTask editCopyTask, Activity activity, QPackage qPackage) {
        this.editCopyTask = editCopyTask;
        this.activity = activity;
        this.qPackage = qPackage;
    }

    @Override
    public void onLinkClicked(String linkText, LinkDialog.LinkType linkType, String linkAddress) {
        // The package is fixed when the listener is built, so every link in the dialog leads to
        // it.
        AppLinkUtils.openPackage(activity, qPackage);
    }

    @Override
    public void onLongClick(String linkAddress) {
    }
}
