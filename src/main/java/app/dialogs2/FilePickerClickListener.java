/*
 * Button listener for the dialog that asks how to reach the file to edit. Positive opens the
 * document picker pointed at the file's shareable URI and passes the pick to FileAccessCallback to
 * be checked. Neutral runs the cancel action. Negative asks for broad storage permission and, once
 * it is granted, opens the editor straight from the file URI. FileAccessCallback,
 * ShowMessageRunnable and WrongFileClickListener read this listener's fields through their picker
 * reference.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.io2.ParcelableValueHolder;

import callbacks.ResultCallback2;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.EditorSession;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.io.QcmFile;

import app.feedback.WorkspaceStorage;
import app.resources3.StringResources;

import helpers.ActivityLauncher;

class FilePickerClickListener implements AlertDialogFragment2.ButtonClickListener {
    final FragmentActivity fragmentActivity;
    final QcmFile file;
    final Uri uri;
    final EditorSession.EditorFactory editorProvider;
    final boolean finishOnSuccess;
    final ParcelableValueHolder valueHolder;
    final Runnable cancelAction;
    final WorkspaceStorage.UriAlternatives uriAlternatives;

    FilePickerClickListener(FragmentActivity fragmentActivity, QcmFile file, Uri uri, EditorSession.EditorFactory editorProvider, boolean finishOnSuccess, ParcelableValueHolder valueHolder, Runnable cancelAction, WorkspaceStorage.UriAlternatives uriAlternatives) {
        this.fragmentActivity = fragmentActivity;
        this.file = file;
        this.uri = uri;
        this.editorProvider = editorProvider;
        this.finishOnSuccess = finishOnSuccess;
        this.valueHolder = valueHolder;
        this.cancelAction = cancelAction;
        this.uriAlternatives = uriAlternatives;
    }

    @Override
    public void onClick(AlertDialogFragment2 dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Uri documentUri = AppLinkUtils.getShareableUri(fragmentActivity, file);
            // The expected name comes from uri, not from documentUri. It is shown to the user and
            // later quoted in the wrong-file message.
            String expectedName = AppLinkUtils.getFileNameForUri(fragmentActivity, uri);
            QcmDialogs.showSavedLocation(fragmentActivity, expectedName);
            // The dialog and the clicked button are passed on so that "pick again" can replay the
            // click on them through the listener in valueHolder.
            DialogUtils.pickDocumentOfTypes(fragmentActivity, new FileAccessCallback(this, dialogInterface, expectedName, which), documentUri, "application/octet-stream");
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            cancelAction.run();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            QcmMaker.getWorkspace().requestStoragePermission(fragmentActivity, new ResultCallback2() {
                public void onAccessResult(Boolean result) {
                    // A false result does nothing: no log, no toast, no editor.
                    if (result) {
                        QcmMaker.getUserStorage().logPackageAction(file, "edit_grant_all_files_access", fragmentActivity.getClass().getSimpleName());
                        ToastUtils.makeToast(fragmentActivity, fragmentActivity.getString(StringResources.message_opening_editor), Toast.LENGTH_SHORT).show();
                        // Uses the file URI alternative when there is one, otherwise the file's
                        // own URI string.
                        editorProvider.createEditor().forActivity(ProjectViewerActivity.class).setSourceUri(uriAlternatives.hasFileUri() ? uriAlternatives.getFileUri() : Uri.parse(file.getUriString()));
                        editorProvider.getResultPromise();
                        if (finishOnSuccess) {
                            // With finishOnSuccess set, this activity finishes once
                            // ProjectViewerActivity is ready.
                            ActivityLauncher.runWhenActivityReady(QcmMaker.getInstance(), ProjectViewerActivity.class, () -> fragmentActivity.finish(), ActivityLauncher.LAUNCH_FLAG_SECONDARY, 800);
                        }
                    }
                }

                @Override
                public void onComplete(Object result) {
                    // The untyped result must be a Boolean.
                    onAccessResult(((Boolean) result));
                }
            });
        }
    }

}
