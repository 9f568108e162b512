/*
 * Base for dialogs that act on a package and report the result to a PackageActionListener.
 * Subclasses call notifySuccess or notifyError. Each shows a toast on the host activity and then
 * forwards the outcome to the listener held in the shared protected field. The host activity comes
 * from the QcmMaker singleton rather than from the fragment. Before showing, onBeforeShow can wire
 * a multi-click toggle that flips the workspace between legacy and safe storage.
 */
package app.dialogs2;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.AlertDialogFragment2;
import app.io2.FileAccess;
import app.io2.UriUtils;
import app.resources3.StringIds;
import app.resources3.StringResources;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.MultiClickDetector;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.io.QPackage;

import utils.Haptics;
import utils.StringUtils;

public abstract class PackageActionDialog extends AlertDialogFragment2 {
    protected PackageActionListener listener;

    /**
     * The toast is skipped when no host activity is found, but the listener is still called in
     * that case.
     */
    protected void notifyError(String fileName, Uri fileURI, Throwable error) {
        if (error != null) error.printStackTrace();
        FragmentActivity activity = getHostActivity();
        if (activity != null) ToastUtils.makeToast(activity, String.format(activity
                .getString(StringResources.package_failure), fileName), Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onFailure(fileName, fileURI, error);
        }
    }


    /**
     * Returns before both the toast and the listener call when the activity is missing or
     * finishing, so the listener hears nothing then.
     */
    protected void notifySuccess(QPackage resource) {

        FragmentActivity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) return;

        String message = null;
        {

            // Only file URIs get a path in the message. Other URIs, or an empty display path, fall
            // back to the generic success text.
            if (UriUtils.isFileUri(resource.getUriString())) {
                String path = AppLinkUtils.getPackageDisplayPath(activity, resource);
                if (!StringUtils.isEmpty(path)) {
                    message = activity.getString(StringResources.package_success_path, path);
                }
            }

            if (message == null) {
                message = activity.getString(StringResources.package_success) + "...";
            }
        }

        ToastUtils.makeToast(activity, message, Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onSuccess(resource);
        }

    }

    /**
     * Uses the QcmMaker singleton instead of the fragment's getActivity; the result may be null,
     * which both notify methods check.
     */
    protected FragmentActivity getHostActivity() {
        return QcmMaker.getInstance().getActivityOfType(FragmentActivity.class);
    }

    @Override
    protected void onBeforeShow(View view) {
        super.onBeforeShow(view);
        if (view != null) {
            View workspaceToggle = view.findViewById(StringIds.storage_mode_toggle);
            // The toggle is wired only when the layout contains it and FileAccess reports support
            // for the file API.
            if (workspaceToggle != null && FileAccess.supportsFileApi(getActivity())) {
                // Switches storage management between legacy and safe mode
                MultiClickDetector.attach(workspaceToggle, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Haptics.vibrate(v.getContext(), 45L);
                        // The mode is read before flipping, so the toast names the new mode:
                        // legacy true switches to, and announces, Safe.
                        boolean legacy = QcmMaker.getWorkspace().isLegacyStorage();
                        QcmMaker.getWorkspace().setLegacyStorage(!legacy);
                        ToastUtils.makeToast(getActivity(), "Storage management: " + (legacy ? "Safe" : "Legacy") + " mode", Toast.LENGTH_SHORT).show();
                    }
                }, 10);
            }
        }
    }


    /**
     * Receives either the resulting package, or the failing file name, its Uri when known, and the
     * error.
     */
    public interface PackageActionListener {
        void onSuccess(QPackage output);

        void onFailure(String fileName, Uri fileURI, Throwable error);
    }
}
