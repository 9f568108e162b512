/*
 * Renames a quiz. It changes either only its stored title or, when the checkbox is ticked, the
 * file itself within the workspace as well. The dialog validates input as the user types and
 * intercepts the positive button to check workspace access and name clashes before running
 * executeSave. executeSave wraps buildSaveTask in a progress dialog. buildSaveTask unlocks edit
 * and read protection with given or stored passwords, renames on a background task and re-keys
 * stored passwords to the new uri. A password failure re-prompts through QcmDialogs and calls
 * executeSave again; any other failure shows a toast and calls RenameListener.onError.
 */
package app.dialogs2;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialog.ProgressDialogFragment;

import app.io2.DeferredPromise;
import app.io2.DocumentFileUtils;
import app.io2.ProcessPromise;
import app.io2.Triplet;
import app.io2.WaitingPromise;

import app.feedback.WorkspaceStorage;

import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import results.PackageResult;

import data.DataManager;

import app.exceptions.CodedException;
import errors.LicenceException;

import app.errors.TaskException;
import promise.Promise.PromiseArgs;
import app.progress.DialogProgressHandle;
import tasks.BackgroundTask;

import utils.ResourceUtils;
import utils.StringUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import java.io.IOException;
import java.util.Objects;

public class RenameQuizDialog extends AlertDialogFragment2 implements TextWatcher {

    RenameListener listener;
    QcmFile file;
    /**
     * Both are set in onCreate. originalName is the file name without a trailing ".qcm", and
     * originalTitle is the quiz title. afterTextChanged compares the input against one of them
     * depending on the checkbox.
     */
    String originalName, originalTitle;
    /**
     * This is true when the file's uri already has a persisted workspace permission, which is
     * checked only on API 29 and later. It decides where clash checks look, and it stops
     * onWorkspaceToggled from changing the message.
     */
    private boolean inWorkspace = false;
    /**
     * The message view's colour and text are captured once in onViewsReady so that
     * onWorkspaceToggled can restore them.
     */
    private Integer originalTextColor;
    private CharSequence originalText;

    private Promise buildSaveTask(final QcmFile file, final String desiredTitle, final String ownerPassword, final String userPassword) {
        DeferredPromise deferredPromise = new DeferredPromise();
        // The title is trimmed and then formatted, so the saved title can differ from what was
        // typed.
        final String title = ResourceUtils.formatTitle(desiredTitle.trim());
        try {
            final boolean requiresEditUnlocking = Quasatro.isPermissionProtected(file);
            final boolean requiresReadUnlocking = Quasatro.isEncryptionProtected(file);
            final QcmMaker qcmMaker = QcmMaker.getInstance();
            // Without a given password, fall back to the one stored for this file
            if (requiresEditUnlocking) {
                String pwd = StringUtils.isEmpty(ownerPassword) ? qcmMaker.getOwnerPasswordProvider().getPassword(file) : ownerPassword;
                if (TextUtils.isEmpty(pwd)) {
                    // The code string "owner_password" is what onSaveError matches to open the
                    // owner password dialog. Because this runs inside the try, it becomes a
                    // rejected promise rather than a thrown exception.
                    throw new CodedException("The quiz is edit locked and no suitable owner password was found", "owner_password");
                }
                file.requestPermission(63, pwd);
            }
            if (requiresReadUnlocking) {
                String pwd = StringUtils.isEmpty(userPassword) ? qcmMaker.getUserPasswordProvider().getPassword(file) : userPassword;
                if (TextUtils.isEmpty(pwd)) {
                    // The code "user_password" leads onSaveError to the unlock dialog. Both unlock
                    // steps run on the calling thread before any background work starts.
                    throw new CodedException("The quiz is read locked and no suitable decryption password was found", "user_password");
                }
                file.openEncryptionProtection(pwd);
            }
            // Only the rename itself runs on the background task. Any exception thrown before this
            // point goes to the catch below and rejects the promise directly.
            deferredPromise.forwardTo(ProcessPromise.executeDefault(new BackgroundTask<QcmFile>() {

                private void renameFile(QcmFile qcmFile, String title) throws IOException {
                    // A ticked box means the file itself is renamed as well, not only the title
                    // inside it.
                    if (getCheckBox().isChecked()) {
                        final WorkspaceStorage workspaceStorage = QcmMaker.getWorkspace();
                        if (!workspaceStorage.canAccessWorkspace()) {
                            throw new CodedException("You have not yet initialized any workspace directory");
                        }
                        // Without SAF, or when this file's uri already has persisted permission,
                        // the file store renames the file in place. Otherwise the file is moved
                        // into the workspace tree as "<title>.qcm". The title is set first so the
                        // moved copy carries it.
                        if (!workspaceStorage.requiresSaf() || workspaceStorage.hasPersistedPermission(Uri.parse(qcmFile.getUriString()))) {
                            if (!DataManager.getFileStore().renameFile(qcmFile, title)) {
                                throw new QException("Unable to rename the given file at location: " + qcmFile);
                            }
                        } else {
                            final Uri childTreeUri = QcmMaker.getWorkspace().getChildTreeUri(title + ".qcm");
                            if (childTreeUri == null) {
                                throw new LicenceException("Unable to get a destination uri for the given file regarding your current workspace directory");
                            }
                            qcmFile.setTitle(title);
                            if (!qcmFile.moveAndSaveChangeTo(childTreeUri.toString())) {
                                throw new IOException("Unable to move and save the given file from: " + qcmFile.getUriString() + ", to " + childTreeUri);
                            }
                        }
                    } else {
                        // Title-only rename: if the save fails, the previous title is put back
                        // before rethrowing, so the in-memory QcmFile does not keep a title that
                        // was never saved.
                        String oldTitle = qcmFile.getTitle();
                        try {
                            qcmFile.setTitle(title);
                            qcmFile.save();
                        }catch (Exception error){
                            qcmFile.setTitle(oldTitle);
                            throw error;
                        }
                    }
                }

                @Override
                protected QcmFile doInBackground(PromiseArgs args) throws IOException, TaskException {
                    // The old uri and the stored user password are read before renameFile runs, so
                    // the entries stored under the old uri can still be found and removed
                    // afterwards.
                    final String oldUri = file.getUriString();
                    final String userPwd = QcmMaker.getInstance().getUserPasswordProvider().getPassword(file);
                    renameFile(file, title);
                    // The stored passwords are keyed by uri, so move them to the renamed file
                    if (!TextUtils.isEmpty(userPwd)) {
                        QcmMaker.getInstance().getUserPasswordProvider().remove(oldUri);
                        QcmMaker.getInstance().getUserPasswordProvider().putPassword(file, userPwd);
                    }
                    // Only an owner password passed in explicitly is moved. A stored owner
                    // password that buildSaveTask fell back to is not re-keyed here.
                    if (!TextUtils.isEmpty(ownerPassword)) {
                        QcmMaker.getInstance().getOwnerPasswordProvider().remove(oldUri);
                        QcmMaker.getInstance().getOwnerPasswordProvider().putPassword(file, ownerPassword);
                    }
                    // The promise resolves with the same QcmFile instance that was passed in, and
                    // notifySuccess receives it.
                    return file;
                }
            }));
        } catch (Exception e) {
            deferredPromise.reject(e);
        }
        return deferredPromise;
    }

    private String toQcmFileName(String filename) {
        // In DUAL workspace mode names are used as typed. Otherwise ".qcm" is appended if missing
        // and only the last path segment is kept: "Quiz" gives "Quiz.qcm", and "dir/Quiz" also
        // gives "Quiz.qcm".
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            return filename;
        }
        if (!filename.endsWith(".qcm")) {
            filename += ".qcm";
        }
        final Uri fileUri = Uri.parse(file.getUriString());
        final java.io.File oldFile = new java.io.File(fileUri.getPath());
        final java.io.File destFile = new java.io.File(oldFile.getParentFile(), filename);
        return destFile.getName();
    }

    private String getEnteredFileName() {
        return toQcmFileName(getInputView().getText().toString());
    }

    private boolean fileNameExists(String filename) {
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            return DataManager.getWorkspace().exists(filename);
        }

        // Outside DUAL mode the lookup depends on storage. With SAF, a file already in the
        // workspace is checked against a sibling in its own tree, and any other file against the
        // workspace's root tree. Without SAF, a ".qcm" sibling of the current file on disk is
        // checked.
        final WorkspaceStorage workspaceStorage = QcmMaker.getWorkspace();
        if (workspaceStorage.requiresSaf()) {
            final boolean exists;
            if (inWorkspace) {
                final Uri parentTreeUri = DocumentFileUtils.toTreeUri(Uri.parse(file.getUriString()));
                final Uri childUri = DocumentFileUtils.getChildDocumentUri(parentTreeUri, filename);
                exists = DocumentFileUtils.exists(getActivity(), childUri);
            } else {
                final Uri childUri = workspaceStorage.getChildTreeUri(filename);
                exists = DocumentFileUtils.exists(getActivity(), childUri);
            }
            return exists;
        } else {
            if (!filename.endsWith(".qcm")) {
                filename += ".qcm";
            }
            final Uri fileUri = Uri.parse(file.getUriString());
            final java.io.File oldFile = new java.io.File(fileUri.getPath());
            final java.io.File destFile = new java.io.File(oldFile.getParentFile(), filename);
            return destFile.exists();
        }
    }

    /**
     * onViewsReady installs this as the positive button's click listener. Only the last branch
     * reports the positive click and closes the dialog, so a name clash keeps the dialog open for
     * a new name.
     */
    private void onConfirmClick(FragmentActivity activity, View view) {
        final WorkspaceStorage workspaceStorage = QcmMaker.getWorkspace();
        final boolean requiresSafe = workspaceStorage.requiresSaf();
        // An inaccessible SAF workspace ends the flow with an explanatory dialog, and nothing is
        // renamed.
        if (requiresSafe && !workspaceStorage.canAccessWorkspace()) {
            QcmDialogs.showDefaultDialog(activity)
                    .setMessage(activity.getString(StringResources.workspace_unavailable) + " " + activity.getString(StringResources.workspace_setup_hint));
            dismiss();
        } else if (getCheckBox().isChecked() && fileNameExists(getEnteredFileName())) {
            String errorMessage = requiresSafe ? (getString(StringResources.file_already_exists_in_workspace) + " " + getString(StringResources.choose_another_name_hint)) : getString(StringResources.file_already_exists);
            // The error is shown on the checkbox label, which is made focusable so it can take
            // focus and display the error. afterTextChanged and onWorkspaceToggled clear it again.
            getCheckboxLabel().setError(errorMessage);
            getCheckboxLabel().setFocusable(true);
            getCheckboxLabel().setFocusableInTouchMode(true);
            getCheckboxLabel().requestFocus();
        } else {
            notifyButtonClick(AlertDialog.BUTTON_POSITIVE);
            dismiss();
        }
    }

    private void onWorkspaceToggled(CompoundButton buttonView, boolean isChecked) {
        getCheckboxLabel().setError(null);
        // For a file already in the workspace, only the error is cleared and the message is left
        // as it is.
        if (!inWorkspace) {
            // Ticking the box switches the message to the warning notice and the positive label to
            // rename_file.
            if (isChecked) {
                getMessageView().setVisibility(View.VISIBLE);
                getMessageView().setTextColor(getActivity().getResources().getColor(DimenIds.warning));
                getMessageView().setText(getString(StringResources.rename_file_notice));
                getButton(AlertDialog.BUTTON_POSITIVE)
                        .setText(StringResources.rename_file);
            } else {
                getButton(AlertDialog.BUTTON_POSITIVE)
                        .setText(StringResources.rename);
                getCheckboxLabel().setFocusable(false);
                getCheckboxLabel().setFocusableInTouchMode(false);
                // Unticking restores the captured colour and text, and hides the message when
                // there was no original text.
                if (originalTextColor != null) {
                    getMessageView().setTextColor(originalTextColor);
                }
                if (!StringUtils.isEmpty(originalText)) {
                    getMessageView().setVisibility(View.VISIBLE);
                    getMessageView().setText(originalText);
                } else {
                    getMessageView().setVisibility(View.GONE);
                }
            }
        }

    }

    private void notifySuccess(FragmentActivity activity, final QcmFile newFile) {
        ToastUtils.makeToast(activity, activity.getString(StringResources.renamed) + "...", Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onSuccess(newFile);
        }
    }


    private void retryWithOwnerPassword(FragmentActivity activity, String newName, String userPassword, PackageResult result) {
        // result.confirmed holds a Boolean and result.value holds the entered password. When the
        // prompt is not confirmed nothing further happens, and the listener is not told.
        if ((Boolean) result.confirmed) {
            final String enteredOwnerPassword = (String) result.value;
            // The new owner password is used together with the user password carried so far. If
            // the read password is still missing, only that one is asked for on the next failure.
            executeSave(activity, newName, enteredOwnerPassword, userPassword);
        }
    }

    private void retryWithUserPassword(FragmentActivity activity, String newName, String ownerPassword, PackageResult result) {
        if ((Boolean) result.confirmed) {
            final String enteredUserPassword = (String) result.value;
            executeSave(activity, newName, ownerPassword, enteredUserPassword);
        }
    }

    /**
     * The parameters come as user then owner password, the reverse order of executeSave; each
     * retry passes the unchanged password back in its own slot.
     */
    private void onSaveError(FragmentActivity activity, String newName, String userPassword, String ownerPassword, Throwable error) {
        // A CodedException chooses the prompt by its code. A SecurityManager.EncryptionException
        // asks for the read password, and any other SecurityException asks for the edit password.
        // A code that matches neither string, or is null, falls through to the failure toast.
        if (error instanceof CodedException || error instanceof SecurityManager.SecurityException) {
            String passwordType = null;
            if (error instanceof CodedException) {
                passwordType = ((CodedException) error).code;
            } else if (error instanceof SecurityManager.EncryptionException) {
                passwordType = "user_password";
            } else {
                passwordType = "owner_password";
            }
            if (passwordType != null) {
                if (passwordType.equals("owner_password")) {
                    QcmDialogs.showPasswordDialog(activity, file, result -> retryWithOwnerPassword(activity, newName, userPassword, (PackageResult) result));
                    return;
                } else if (passwordType.equals("user_password")) {
                    QcmDialogs.showUnlockDialog(activity, file, result -> retryWithUserPassword(activity, newName, ownerPassword, (PackageResult) result));
                    return;
                }
            }
        }
        // The toast shows the current title and the formatted new name, and then the listener
        // receives the error.
        ToastUtils.makeToast(activity, String.format(activity.getString(StringResources.rename_failed_format), StringUtils.sanitize(file.getTitle()), ResourceUtils.formatTitle(newName.trim())), Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void executeSave(FragmentActivity activity, String newName, String ownerPassword, String userPassword) {
        // The success and error handlers are chained before the promise is attached, so they run
        // when the background save settles. The progress dialog cannot be dismissed by touching
        // outside it and is not cancelable.
        WaitingPromise.attachPromiseWithLongWait(activity,
                buildSaveTask(file, newName, ownerPassword, userPassword)
                        .thenOn(value -> notifySuccess(activity, (QcmFile) value))
                        .onError(error -> onSaveError(activity, newName, userPassword, ownerPassword, error)),
                null,
                new Triplet(new DialogProgressHandle(ProgressDialogFragment.create(activity.getString(StringResources.renaming))
                        .setCanceledOnTouchOutside(false)
                        .disableCancelable()),
                        activity.getString(StringResources.please_wait), 1500L
                )
        );
    }

    private void saveAs(String title) {
        // The first attempt passes no passwords, so buildSaveTask falls back to the stored ones;
        // prompts and retries add passwords as needed.
        executeSave(getActivity(), title, null, null);
    }

    public static RenameQuizDialog newInstance(FragmentActivity activity, QcmFile qcmFile, RenameListener listener) {
        final RenameQuizDialog dialog = new RenameQuizDialog();
        dialog.listener = listener;
        dialog.file = qcmFile;
        dialog.setIconResource(LayoutIds.ic_rename);
        // qcmFile must be non-null, because its title is read here to prefill the input.
        dialog.setInputText(qcmFile.getTitle());
        dialog.setInputVisible(true);
        dialog.setHideKeyboardOnShow(true);
        dialog.setCheckboxVisible(true);
        dialog.setLabelClickToggles(true);
        dialog.setCheckboxText(activity.getString(StringResources.also_rename_file));
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        final View button = getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            final CompoundButton compoundButton = getCheckBox();
            if (editable != null && String.valueOf(editable).trim().length() > 0) {
                // The input is compared with the file name when the box is ticked and with the
                // title otherwise, with both sides trimmed. For a file "Math.qcm" titled
                // "Algebra": ticked, typing "Math " disables the button; unticked, "Math" enables
                // it and "Algebra" disables it. Blank input always disables it, and a null
                // original never does.
                final String nameToCkeck = compoundButton != null && compoundButton.isChecked() ? originalName : originalTitle;
                button.setEnabled(nameToCkeck == null || !Objects.equals(nameToCkeck.trim(), editable.toString().trim()));
            } else {
                button.setEnabled(false);
            }
        }
        // Any clash error set by onConfirmClick is cleared as soon as the text changes.
        if (getCheckboxLabel().getError() != null) {
            getCheckboxLabel().setError(null);
            getCheckboxLabel().setFocusable(false);
            getCheckboxLabel().setFocusableInTouchMode(false);
        }
        // The warning message stays visible only while a file outside the workspace is set to be
        // renamed.
        if (inWorkspace || !getCheckBox().isChecked()) {
            getMessageView().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == Dialog.BUTTON_POSITIVE) {
            // The input is passed untrimmed; buildSaveTask trims and formats it.
            saveAs(getInputText());
        }
    }

    @Override
    protected void onViewsReady(View view) {
        super.onViewsReady(view);
        final FragmentActivity activity = getActivity();
        final View positiveButton = getButton(AlertDialog.BUTTON_POSITIVE);
        // The button starts disabled until afterTextChanged sees a non-blank name that differs
        // from the original.
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(v -> onConfirmClick(activity, v));
        getInputView().addTextChangedListener(this);
        // The colour is captured only once, so a later onViewsReady call cannot record the warning
        // colour set just below as the original.
        if (originalTextColor == null) {
            originalTextColor = getMessageView().getCurrentTextColor();
            originalText = getMessageView().getText();
        }
        getMessageView().setTextColor(activity.getResources().getColor(DimenIds.warning));
        // Below API 29 no toggle listener is attached and inWorkspace stays false.
        if (file != null && Build.VERSION.SDK_INT >= 29) {
            final Uri fileUri = Uri.parse(file.getUriString());
            inWorkspace = QcmMaker.getWorkspace().hasPersistedPermission(fileUri);
            final CompoundButton compoundButton = getCheckBox();
            if (compoundButton != null) {
                // setChecked runs before the listener is attached, so the initial state does not
                // trigger onWorkspaceToggled.
                getCheckBox().setChecked(inWorkspace);
                getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> onWorkspaceToggled(buttonView, isChecked));
            }
        }
    }

    @Override
    protected void onBeforeShow(View view) {
        super.onBeforeShow(view);
        // The whole prefilled name is selected so that typing replaces it.
        if (getInputView().length() > 0) {
            getInputView().setSelection(0, getInputView().length());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            setTitle(getString(StringResources.rename_quiz));
            setInputHint(getString(StringResources.new_name) + "...");
            setPositiveButtonText(getString(StringResources.rename));
            setNegativeButtonText(getString(StringResources.cancel));
            setMessage(null);
            setMessageTextSize(getResources().getDimension(DrawableIds.message_text_size));
            // Only a trailing ".qcm" is removed, so "Math.qcm" gives "Math". A null file leaves
            // both values null, and afterTextChanged then skips the comparison.
            originalName = file != null ? file.getName().replaceAll("\\.qcm$", "") : null;
            originalTitle = file != null ? file.getTitle() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface RenameListener {
        void onSuccess(QcmFile newFile);

        void onError(Throwable error);
    }

}
