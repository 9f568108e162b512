/*
 * Runs the "edit a copy" flow for a QcmFile. When the workspace can be accessed, run() exports the
 * package through QcmDialogs.exportPackage. Once the duplicate QPackage arrives, startEditCopy
 * sets up an EditorSession with the file's passwords and the copy's URI, then waits for
 * ProjectViewerActivity to be ready. When that viewer's package promise resolves, a non-cancelable
 * hint dialog shows a link to the copy's location. Without workspace access, storage access is
 * requested instead, and this same task is passed as the Runnable.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.android.qmaker.core.app.editor.EditorSession;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import helpers.ActivityLauncher;

import promise.Promise;

class EditCopyTask implements Runnable {
    final FragmentActivity fragmentActivity;
    final QcmFile file;
    final EditorSession.EditorFactory editorProvider;
    final boolean waitForResult;

    EditCopyTask(FragmentActivity fragmentActivity, QcmFile file, EditorSession.EditorFactory editorProvider, boolean waitForResult) {
        this.fragmentActivity = fragmentActivity;
        this.file = file;
        this.editorProvider = editorProvider;
        this.waitForResult = waitForResult;
    }

    /**
     * The dialog text embeds an HTML link with the "open_file_picker" address around the display
     * path of filePackage, but clicking it opens packageToEdit through OpenPickerLinkListener. The
     * dialog can't be closed by touching outside it or by cancelling.
     */
    private void showFilePickerHint(FragmentActivity fragmentActivity, QPackage filePackage, Activity activity, QPackage packageToEdit) {
        DialogUtils.buildMessageDialog(((FragmentActivity) activity), LayoutIds.file_picker_hint, activity.getString(StringResources.title_file_picker_hint), activity.getString(StringResources.message_file_picker_hint, "<a href='" + "open_file_picker" + "'>" + AppLinkUtils.getPackageDisplayPath(fragmentActivity, filePackage) + "</a>"), new String[]{activity.getString(StringResources.action_ok)}, null)
                .setLinkClickListener(new OpenPickerLinkListener(EditCopyTask.this, activity, packageToEdit))
                .setCanceledOnTouchOutside(false)
                .makeNonCancelable();
    }

    private void openProjectViewer(FragmentActivity fragmentActivity, QPackage duplicatePackage, Activity viewer, int state) {

        // The ready activity is cast to ProjectViewerActivity, so the cast fails for any other
        // class. The hint shows the copy's path but links to the package the viewer resolves.
        ProjectViewerActivity activity = (ProjectViewerActivity) viewer;
        activity.getPackagePromise().thenOn(result -> showFilePickerHint(fragmentActivity, duplicatePackage, activity, ((QPackage) result)));

    }

    private void startEditCopy(FragmentActivity fragmentActivity, QcmFile file, EditorSession.EditorFactory editorProvider, boolean waitForResult, QPackage duplicatePackage) {
        // The export finishes asynchronously, so the activity may already be closing by now; in
        // that case nothing is logged and no editor is set up.
        if (fragmentActivity.isFinishing())
            return;

        QcmMaker.getUserStorage().logPackageAction(file, "edit_a_copy", fragmentActivity.getClass().getSimpleName());
        EditorSession builder = editorProvider.createEditor();
        // Passwords are copied only for the kinds of protection the file has, so the editor can
        // open a protected copy.
        if (file.isEncryptionProtected()) {
            builder.setUserPassword(file.getConfig().getUserPassword());
        }

        if (file.isPermissionProtected()) {
            builder.setOwnerPassword(file.getConfig().getOwnerPassword());
        }
        builder.setSourceUriString(duplicatePackage.getUriString());
        Class activityClass = QcmMaker.getDefaultActivityClass();
        // When a default activity class exists, its component is put in the editor extras as the
        // navigation-back target.
        if (activityClass != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("navigation_back_component_name", new ComponentName("com.solrozo.qcm.maker", activityClass.getCanonicalName()));
            builder.setExtras(bundle);
        }

        Promise intentPromise = editorProvider.getResultPromise();
        // Only with waitForResult does the editor result finish this activity, one second after it
        // arrives. Otherwise the promise is fetched but never observed.
        if (waitForResult) {
            intentPromise.thenOn(new EditCopyPromiseCallback(this, fragmentActivity));
        }

        ActivityLauncher.runWhenActivityReady(fragmentActivity.getApplication(), ProjectViewerActivity.class, (viewer, state) -> {
            openProjectViewer(fragmentActivity, duplicatePackage, viewer, state);
        }, ActivityLauncher.LAUNCH_FLAG_SECONDARY, 800);
    }

    private static void showErrorMessage(FragmentActivity fragmentActivity, AlertDialogFragment2 dialog) {
        // While the activity is finishing, the context from dialog.getContext() is used instead. If that
        // is null, the title stays unchanged.
        Context activity = fragmentActivity.isFinishing() ? dialog.getContext() : fragmentActivity;
        if (activity != null)
            dialog.setTitle(activity.getString(StringResources.message_edit_copy));
    }

    @Override
    public void run() {
        if (QcmMaker.getWorkspace().canAccessWorkspace()) {
            QcmDialogs.exportPackage(fragmentActivity, file, false,
                    result -> startEditCopy(fragmentActivity, file, editorProvider, waitForResult, ((QPackage) result)))
                    .thenOn(fragResult -> showErrorMessage(fragmentActivity, ((AlertDialogFragment2) fragResult)));
        } else {
            QcmDialogs.requestStorageAccess(fragmentActivity, this);
        }
    }
}
