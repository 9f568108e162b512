/*
 * Renames a quiz file after checking, as the user types, that the new name is free. Name checks go
 * to the workspace in dual mode and otherwise to the file's own folder on disk. On confirm,
 * performRename unlocks permission and encryption protection, prompting and re-entering through
 * continueRename when no password is known. It then renames the file in the workspace and moves
 * stored passwords to the renamed file. The result goes to the listener and, on every path that
 * reaches the rename, to a single toast.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QcmFileUtils;

import java.io.File;
import java.util.Objects;

import app.resources3.StringResources;
import app.resources3.LayoutIds;
import app.resources3.DimenIds;
import data.DataManager;
import callbacks.ResultCallback2;
import results.PackageResult;
import utils.ResourceUtils;
import utils.StringUtils;

@Deprecated
public class RenameDialog extends AlertDialogFragment2 implements TextWatcher {

    public interface RenameListener
    {
        void onSuccess(QcmFile file);
        void onFailure(Throwable e);
    }

    RenameListener listener;

    /**
     * Shows the dialog at once, with the current title as the starting name.
     */
    public static RenameDialog create(FragmentActivity activity, final QcmFile file, RenameListener fileEditorListener) {
        RenameDialog dialog = new RenameDialog();
        dialog.listener = fileEditorListener;
        dialog.file = file;
        dialog.setIconResource(LayoutIds.ic_rename);

        dialog.setInputText(file.getTitle());

        dialog.setInputVisible(true);
        dialog.setHideKeyboardOnShow(true);
        dialog.showDialog(activity, "QDialog");
        return dialog;

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    QcmFile file;

    /**
     * Outside dual mode the check looks beside the file itself: for /x/quiz.qcm and "new" it tests
     * /x/new.qcm, and for a folder /x/quiz it tests /x/new.
     */
    private boolean isNameTaken(String name) {
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            return DataManager.getWorkspace().exists(name);
        }
        Uri uri = Uri.parse(file.getUriString());

        File fileInDir = new File(uri.getPath());
        File parentFile = fileInDir.getParentFile();
        if (fileInDir.isDirectory()) {
            return new File(parentFile, name).exists();
        } else {
            return new File(parentFile, name + ".qcm").exists();
        }


    }

    @Override
    public void afterTextChanged(Editable editable) {

        if (editable != null) {
            String str = String.valueOf(editable).trim();
            if (str.length() > 0) {
                if (isNameTaken(str)) {

                    // A taken name that differs from the current title, ignoring case, blocks the
                    // rename; the message says whether the clash is in the workspace folder or
                    // elsewhere.
                    if (!str.equalsIgnoreCase(file.getSummary().getTitle())) {
                        File parentFile = QcmFileUtils.getIOFile(file).getParentFile();
                        File dataDir = DataManager.getWorkspace().getDirectory();

                        // Absolute files are compared so that relative and absolute forms of the
                        // same folder match.
                        boolean isInDataDir = Objects.equals(parentFile.getAbsoluteFile(), dataDir.getAbsoluteFile());
                        String message;
                        if (isInDataDir) {
                            message = getString(StringResources.name_exists_message);
                        } else {
                            message = getString(StringResources.name_exists_elsewhere_message);
                        }

                        getMessageView().setText(message);
                        getMessageView().setVisibility(View.VISIBLE);
                        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    } else {
                        // The file's own title, in any case, clears the message but leaves the
                        // rename button as it was.
                        getMessageView().setVisibility(View.GONE);
                    }
                } else {
                    getMessageView().setVisibility(View.GONE);

                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            } else {
                // An empty name hides both the button and the message.
                getMessageView().setVisibility(View.GONE);
                getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        } else {
            getMessageView().setVisibility(View.GONE);
            getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            renameWithName(getInputText());
        }
    }

    private void renameWithName(String name) {
        performRename(getActivity(), name, null, null);
    }

    /**
     * Re-entry point for the password callbacks, carrying the passwords collected so far.
     */
    static void continueRename(RenameDialog dialog, final FragmentActivity activity, String newName, String permissionPassword, String encryptionPassword)
    {
        dialog.performRename(activity, newName, permissionPassword, encryptionPassword);
    }

    private void performRename(final FragmentActivity activity,
                               final String newName,
                               final String permissionPassword,
                               final String encryptionPassword) {

        // Converted here; the callbacks pass this converted name back in.
        final String name = ResourceUtils.toFileName(newName.trim());
        // Success text by default; the catch block replaces it with the failure text.
        String saveMessage = activity.getString(StringResources.rename_done_message) + "...";

        final QcmFile QcmFile = this.file;
        try {

            boolean permissionProtected = Quasatro.isPermissionProtected(QcmFile);
            boolean encryptionProtected = Quasatro.isEncryptionProtected(QcmFile);
            QcmMaker quasatro = QcmMaker.getInstance();
            // A prompt ends this call; a successful result resumes it with the entered password,
            // and any other result stops the rename.
            if (permissionProtected && StringUtils.isEmpty(permissionPassword)) {
                if (TextUtils.isEmpty(quasatro.getOwnerPasswordProvider().getPassword(QcmFile))) {
                    QcmDialogs.showPasswordDialog(activity, QcmFile, new ResultCallback2() {
                        public void onResult(PackageResult result) {
                            if ((Boolean) result.success) {
                                continueRename(RenameDialog.this, activity, name, (String) result.value, encryptionPassword);
                            }
                        }

                        @Override
                        public void onComplete(Object o) {
                            onResult((PackageResult) o);
                        }
                    });
                    return;
                } else {
                    // A stored owner password is applied without prompting.
                    QcmFile.requestPermission(63, quasatro.getOwnerPasswordProvider().getPassword(QcmFile));
                }
            }

            // Same fallback for encryption: the stored user password first, then the unlock
            // prompt.
            if (encryptionProtected && StringUtils.isEmpty(encryptionPassword)) {
                if (TextUtils.isEmpty(quasatro.getUserPasswordProvider().getPassword(QcmFile))) {
                    QcmDialogs.showUnlockDialog(activity, QcmFile, new ResultCallback2() {
                        public void onResult(PackageResult result) {
                            if ((Boolean) result.success) {
                                continueRename(RenameDialog.this, activity, name, permissionPassword, (String) result.value);
                            }
                        }

                        @Override
                        public void onComplete(Object o) {
                            onResult((PackageResult) o);
                        }
                    });
                    return;
                } else {
                    QcmFile.openEncryptionProtection(quasatro.getUserPasswordProvider().getPassword(QcmFile));
                }

            }

            // The old URI and the stored user password are read before the rename changes the
            // file.
            String id = QcmFile.getUriString();
            String userPassword = QcmMaker.getInstance().getUserPasswordProvider().getPassword(QcmFile);

            DataManager.getWorkspace().rename(QcmFile, name);
            // Stored passwords are keyed by the old URI: move them to the renamed file.
            if (!TextUtils.isEmpty(userPassword)) {
                QcmMaker.getInstance().getUserPasswordProvider().remove(id);
                QcmMaker.getInstance().getUserPasswordProvider().putPassword(QcmFile, userPassword);
            }
            // The owner password is moved only when it was passed in, not when a stored one was
            // used.
            if (!TextUtils.isEmpty(permissionPassword)) {
                QcmMaker.getInstance().getOwnerPasswordProvider().remove(id);
                QcmMaker.getInstance().getOwnerPasswordProvider().putPassword(QcmFile, permissionPassword);
            }

            if(listener != null)
            {
                listener.onSuccess(QcmFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null)
            {
                listener.onFailure(e);
            }

            saveMessage = String.format(activity.getString(StringResources.rename_failed_message), StringUtils.sanitize(QcmFile.getTitle()), name);
        }
        // Shown once whether the rename succeeded or failed; not reached when a prompt ended the
        // call.
        ToastUtils.makeToast(activity, saveMessage, Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onViewsReady(View decorView) {
        super.onViewsReady(decorView);
        // Hidden until the text watcher finds an acceptable name.
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputView().addTextChangedListener(this);
        // The message view is used only for name clashes, so it is coloured as an error here.
        getMessageView().setTextColor(getActivity().getResources().getColor(DimenIds.error_color));

    }

    @Override
    protected void onBeforeShow(View view) {
        super.onBeforeShow(view);
        // Selecting the whole name lets typing replace it.
        if (getInputView().length() > 0) {
            getInputView().setSelection(0, getInputView().length());
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any exception while setting the texts is printed and swallowed.
        try {

            setTitle(getString(StringResources.rename_title));
            setInputHint(getString(StringResources.name_hint) + "...");
            setPositiveButtonText(getString(StringResources.rename_label));
            setNegativeButtonText(getString(StringResources.cancel_label));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
