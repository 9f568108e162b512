/*
 * Handles the result of moving a package into the workspace. A result of -1 counts as confirmed:
 * it shows a toast with the package's display path and passes the same QPackage to the optional
 * callback. Any other value only logs a different event.
 */
package app.dialogs2;

import callbacks.ResultCallback2;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.io.QPackage;

import app.resources3.StringResources;

class MoveToWorkspaceCallback implements ResultCallback2 {
    final FragmentActivity fragmentActivity;
    final QPackage qPackage;
    final ResultCallback2 callback;

    MoveToWorkspaceCallback(FragmentActivity fragmentActivity, QPackage qPackage, ResultCallback2 callback) {
        this.fragmentActivity = fragmentActivity;
        this.qPackage = qPackage;
        this.callback = callback;
    }

    public void onMoveConfirmed(Integer result) {
        // Each branch logs its own event, so a confirmed move and a declined one can be told apart
        // in the log.
        if (result == -1) {
            QcmMaker.getUserStorage().logSafEvent("move_to_workspace_e_1");
            ToastUtils.makeToast(fragmentActivity, fragmentActivity.getString(StringResources.message_moved_to_workspace, AppLinkUtils.getPackageDisplayPath(fragmentActivity, qPackage)), Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.onComplete(qPackage);
            }
        } else {
            QcmMaker.getUserStorage().logSafEvent("move_to_workspace_e_2");
        }
    }

    @Override
    public void onComplete(Object result) {
        // The untyped result must be an Integer.
        onMoveConfirmed(((Integer) result));
    }
}
