/*
 * Asks the user for a new file name and creates that file in the workspace. As the user types,
 * afterTextChanged checks the trimmed text against the workspace. It shows the positive button
 * only for a non-empty name that does not exist yet, and otherwise shows an error message or
 * nothing. Pressing the positive button passes the input to openFile, which creates the file,
 * reports the outcome to the listener inherited from PackageActionDialog, and shows a toast.
 * create is the entry point and sets the listener before showing the dialog.
 */
package app.dialogs2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.io.QcmFile;

import data.DataManager;
import utils.ResourceUtils;

/**
 * Implements TextWatcher itself so the dialog can register as the watcher of its own input view in
 * onViewsReady.
 */
@Deprecated
public class FileNameDialog extends PackageActionDialog implements TextWatcher {

    /**
     * Called from onButtonClicked; the listener gets either the created file or the name and
     * error, never both, and one toast is shown in both cases.
     */
    private void openFile(String text) {
        // The text is trimmed before ResourceUtils.normalize, so leading or trailing spaces do not
        // reach createFile.
        String name = ResourceUtils.normalize(text.trim());
        // Starts as the success text; the catch block overwrites it, so the single toast at the
        // end reflects the outcome.
        String message = getString(StringResources.package_success) + "...";
        try {
            QcmFile output = DataManager.getWorkspace().createFile(name);
            if (listener != null) listener.onSuccess(output);
        } catch (Exception e) {
            e.printStackTrace();
            // No Uri is available for a file that failed to be created, so null is passed for it.
            if (listener != null) listener.onFailure(name, null, e);
            // The failure string is a format pattern that receives the normalized name.
            message = String.format(getString(StringResources.package_failure), name);
        }
        ToastUtils.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The listener is assigned before showDialog so that a click after showing can report back.
     */
    public static FileNameDialog create(FragmentActivity activity, PackageActionListener listener) {
        FileNameDialog dialog = new FileNameDialog();
        dialog.listener = listener;
        dialog.setIconResource(LayoutIds.ic_file_name);
        dialog.setInputVisible(true);
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Example: typing " notes " trims to "notes"; if the workspace reports it as existing, the
     * button is hidden and the exists message shown, otherwise the message is hidden and the
     * button shown.
     */
    @Override
    public void afterTextChanged(final Editable s) {

        if (s != null) {
            final String name = String.valueOf(s).trim();
            if (name.length() > 0) {

                // The lookup uses the lower-cased name, so it does not depend on the letter case
                // the user typed.
                final boolean exists = DataManager.getWorkspace().exists(name.toLowerCase());
                if (exists) {

                    getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                    setMessage(getString(StringResources.file_name_exists));
                    getMessageView().setVisibility(View.VISIBLE);
                } else {
                    getMessageView().setVisibility(View.GONE);
                    getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
                // Returning here skips the fallback below, which is reached only for null or blank
                // input.
                return;
            }
        }
        // Blank or null input hides both the message and the positive button, so an empty name
        // cannot be submitted.
        getMessageView().setVisibility(View.GONE);
        getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);

    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == AlertDialog.BUTTON_POSITIVE) {
            String name = getInputText();
            openFile(name);
        }
    }

    @Override
    protected void onViewsReady(View root) {
        super.onViewsReady(root);
        // The positive button starts hidden because the input is empty until the first text
        // change.
        getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputView().addTextChangedListener(this);
        getMessageView().setTextColor(getActivity().getResources().getColor(DimenIds.message_text));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failures while setting these texts are only printed, so onCreate still completes.
        try {
            setTitle(getString(StringResources.file_name_title));
            setInputHint(getString(StringResources.file_name_hint) + "...");
            setPositiveButtonText(getString(StringResources.file_name_positive));
            setNegativeButtonText(getString(StringResources.file_name_negative));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
