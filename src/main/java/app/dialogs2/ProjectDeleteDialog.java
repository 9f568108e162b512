/*
 * Confirmation dialog that deletes a workspace project when its positive button is pressed.
 * newInstance stores the project and the callback and shows the dialog at once. onCreate builds
 * the texts from the project name, and removeProject deletes the project, reports the outcome to
 * the ResultListener and shows a toast.
 */
package app.dialogs2;

import callbacks.ResultListener;

import app.dialog.AlertDialogFragment2;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.io.QProject;

import data.DataManager;

import utils.StringUtils;

@Deprecated
public class ProjectDeleteDialog extends AlertDialogFragment2 {


    ResultListener callback;
    QProject project;

    public static ProjectDeleteDialog newInstance(FragmentActivity fa, QProject project, ResultListener callback) {
        ProjectDeleteDialog dialog = new ProjectDeleteDialog();
        dialog.callback = callback;
        dialog.setInputVisible(false);
        dialog.setIconResource(LayoutIds.ic_delete);
        dialog.project = project;
        dialog.showDialog(fa, "QDialog");
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTitle(getString(StringResources.title_delete_project));
            // The project name is sanitized before it goes into the message. Any failure while
            // building the texts, such as a null project, dismisses the dialog.
            setMessage(String.format(getString(StringResources.message_delete_project), StringUtils.sanitize(project.getName())));
            setPositiveButtonText(getString(StringResources.action_delete));
            setNegativeButtonText(getString(StringResources.action_cancel));
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        // Only the positive button deletes; every other button goes through the base handling
        // alone.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            removeProject();
        }
    }

    private void removeProject() {
        String message = getString(StringResources.text_project_deleted);
        boolean success;
        // A failed deletion is logged, is reported to the callback as false, and replaces the
        // toast text with an error message that names the project. On success the toast shows the
        // deleted message.
        try {
            DataManager.getWorkspace().deleteProject(project);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            message = String.format(getString(StringResources.text_error_deleting_project), project.getName());
        }

        if (callback != null)
            callback.onResult(success);

        ToastUtils.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
    }

}
