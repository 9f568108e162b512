/*
 * Offers a copy of a quiz file under a new name in the workspace, optionally with a newly
 * generated ID. create fills in a free default name and shows the dialog. As the user types,
 * afterTextChanged hides the copy button and recolours the message whenever the name is empty or
 * already taken. On confirm, performCopy first unlocks permission and encryption protection; when
 * no password is known it shows a prompt and resumes itself through continueCopy. It then runs the
 * copy on the task executor behind a non-cancellable progress dialog, reports the outcome to the
 * listener and as a toast, and closes the progress dialog when the task settles.
 */
package app.dialogs2;

import app.dialog.ProgressDialogFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.ToolKits;

import java.io.IOException;

import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import data.DataManager;
import promise.Promise;
import tasks.BackgroundTask;
import utils.Haptics;
import utils.ResourceUtils;
import utils.StringUtils;
import links.LinkDialog;
import results.PackageResult;
import callbacks.ResultCallback2;

public class CopyDialog extends FileEditorDialog implements TextWatcher, LinkDialog.LinkClickListener {


    /**
     * Builds and shows the dialog at once; listener and file are set before showDialog so the text
     * watcher and copy code can read them.
     */
    public static CopyDialog create(FragmentActivity activity, final QcmFile file, FileEditorListener fileEditorListener) {
        CopyDialog dialog = new CopyDialog();
        dialog.listener = fileEditorListener;
        dialog.file = file;

        dialog.setIconResource(LayoutIds.ic_copy);

        // Each candidate is the original title plus a counter, not the previous candidate: if
        // "Quiz" and "Quiz(1)" exist, the loop tries "Quiz(1)", then "Quiz(2)", and stops at the
        // first name the workspace does not hold.
        String ref = file.getTitle();
        int i = 1;
        while (DataManager.getWorkspace().exists(ref)) {
            ref = file.getTitle() + "(" + i + ")";
            i++;
        }

        dialog.setInputText(ref);
        dialog.setInputVisible(true);
        dialog.setHideKeyboardOnShow(true);
        dialog.setMessage(activity.getString(StringResources.copy_message));
        dialog.setCheckboxVisible(true);
        dialog.setAttachEnabled(true);
        dialog.showDialog(activity, "QDialog");
        return dialog;

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // The message and whether copying is allowed both come from the trimmed text; the copy
        // button is shown only for a non-empty name the workspace does not hold.
        if (editable != null) {
            String str = String.valueOf(editable).trim();
            if (str.length() > 0) {
                if (DataManager.getWorkspace().exists(str)) {

                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                    // A taken name that matches the source title, ignoring case, gets the neutral
                    // copy message instead of the error, but the copy button stays hidden.
                    if (!str.equalsIgnoreCase(file.getSummary().getTitle())) {

                        getMessageView().setText(getString(StringResources.name_exists_message));
                        getMessageView().setVisibility(View.VISIBLE);
                        getMessageView().setTextColor(getActivity().getResources().getColor(DimenIds.error_color));
                    } else {
                        getMessageView().setText(getString(StringResources.copy_message));
                        if (getMessageView().getCurrentTextColor() != defaultTextColor) {
                            getMessageView().setTextColor(defaultTextColor);
                        }
                    }
                } else {
                    getMessageView().setTextColor(defaultTextColor);
                    getMessageView().setText(getString(StringResources.copy_message));
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            } else {
                getMessageView().setTextColor(defaultTextColor);
                getMessageView().setText(getString(StringResources.copy_message));
                getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        } else {
            getMessageView().setTextColor(defaultTextColor);
            getMessageView().setText(getString(StringResources.copy_message));
            getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Holds the message view's original colour so error styling can be undone; it is -1 until
     * onViewsReady captures the colour, which it does while the value is negative.
     */
    int defaultTextColor = -1;

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        // Only the positive button starts a copy; other buttons are handled by the superclass
        // alone.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            copyWithName(getInputText());
        }
    }

    private void copyWithName(String name) {
        performCopy(getActivity(), name, null, null);
    }

    /**
     * Re-entry point used by the password callbacks to resume a copy with the passwords collected
     * so far.
     */
    static void continueCopy(CopyDialog dialog, final FragmentActivity activity, String newName, String permissionPassword, String encryptionPassword) {
        dialog.performCopy(activity, newName, permissionPassword, encryptionPassword);
    }

    private void performCopy(final FragmentActivity activity,
                             final String newName,
                             final String permissionPassword,
                             final String encryptionPassword) {

        // The entered name is trimmed and turned into a file name here; the callbacks pass this
        // converted name back in.
        final String name = ResourceUtils.toFileName(newName.trim());

        final QcmFile file = this.file;
        try {

            boolean permissionProtected = Quasatro.isPermissionProtected(file);
            boolean encryptionProtected = Quasatro.isEncryptionProtected(file);
            QcmMaker quasatro = QcmMaker.getInstance();
            // Permission is handled before encryption. A password passed in wins, then a stored
            // owner password; with neither, a prompt is shown and this call ends, the callback
            // resuming with the entered password.
            if (permissionProtected) {
                if (StringUtils.isEmpty(permissionPassword)) {
                    if (TextUtils.isEmpty(quasatro.getOwnerPasswordProvider().getPassword(file))) {
                        // When the result is not successful, the copy stops here.
                        QcmDialogs.showPasswordDialog(activity, file, new ResultCallback2() {
                            public void onResult(PackageResult result) {
                                if ((Boolean) result.success) {
                                    continueCopy(CopyDialog.this, activity, name, (String) result.value, encryptionPassword);
                                }
                            }

                            @Override
                            public void onComplete(Object o) {
                                onResult((PackageResult) o);
                            }
                        });
                        return;
                    } else {
                        file.requestPermission(63, quasatro.getOwnerPasswordProvider().getPassword(file));
                    }
                } else {
                    file.requestPermission(63, permissionPassword);
                }
            }
            // Same pattern for encryption: an empty password argument falls back to the stored
            // user password and then to the unlock prompt, while a supplied password opens the
            // protection directly.
            if (encryptionProtected && StringUtils.isEmpty(encryptionPassword)) {
                if (TextUtils.isEmpty(quasatro.getUserPasswordProvider().getPassword(file))) {
                    // The resumed call keeps the permission password, so permission is applied
                    // again from it and not asked for a second time.
                    QcmDialogs.showUnlockDialog(activity, file, new ResultCallback2() {
                        public void onResult(PackageResult result) {
                            if ((Boolean) result.success) {
                                continueCopy(CopyDialog.this, activity, name, permissionPassword, (String) result.value);
                            }
                        }

                        @Override
                        public void onComplete(Object o) {
                            onResult((PackageResult) o);
                        }
                    });
                    return;
                } else {
                    file.openEncryptionProtection(quasatro.getUserPasswordProvider().getPassword(file));
                }

            } else if (encryptionProtected) {
                file.openEncryptionProtection(encryptionPassword);
            }

            // Shown before the task starts, locked and not cancellable so the user cannot leave
            // while the copy runs; whenDone closes it again.
            ProgressDialogFragment dialog = ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.copying_message));
            dialog.setKeepScreenOnFlag(true);
            dialog.setLockOnShow(true);
            dialog.setCancelable(false);
            DataManager.getTaskExecutor().execute(new BackgroundTask() {
                @Override
                protected String doInBackground(Promise.PromiseArgs l_) throws IOException {
                    final QcmFile file = (QcmFile) l_.get(0);
                    String copyName = (String) l_.get(1);
                    return DataManager.getWorkspace().copy(
                            file,
                            copyName,
                            getCheckBox().isChecked() ? ToolKits.generateID(DataManager.getIdSeed()) : null
                    );
                }
            }, file, name).thenOn(new Promise.PromiseCallback() {
                // The listener gets the source file, the string returned by the workspace copy,
                // and whether a new ID was requested.
                public void onCopied(String targetId) {
                    if (listener != null) {
                        listener.onFileSaved(file, targetId, getCheckBox().isChecked());
                    }
                    ToastUtils.makeToast(activity, activity.getString(StringResources.copy_done_message) + "...", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPromise(Object o) {
                    onCopied((String) o);
                }
            }).onError(new Promise.PromiseCallback() {
                public void onCopyFailed(Throwable e) {
                    if (listener != null) {
                        listener.onFileError(e);
                    }
                    ToastUtils.makeToast(activity, String.format(activity.getString(StringResources.copy_failed_message), file.getName(), name), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPromise(Object o) {
                    onCopyFailed((Throwable) o);
                }
            }).whenDone(new Promise.PromiseCallback() {
                // Runs after both success and failure, so the progress dialog is closed either
                // way.
                public void onCopyDone(Promise e) {
                    if (dialog.isDialogShowing()) {
                        dialog.cancelDialog();
                    }
                }

                @Override
                public void onPromise(Object o) {
                    onCopyDone((Promise) o);
                }
            });

        } catch (Exception e) {
            // Reached by failures while unlocking or scheduling; errors inside the background copy
            // arrive through onError instead.
            e.printStackTrace();
            if (listener != null) {
                listener.onFileError(e);
            }
            ToastUtils.makeToast(activity, String.format(activity.getString(StringResources.copy_failed_message), file.getName(), name), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onViewsReady(View decorView) {
        super.onViewsReady(decorView);
        // The checkbox row is made visible here as well as through setCheckboxVisible in create.
        getCheckboxContainer().setVisibility(View.VISIBLE);
        // The label is HTML with a link; LinkDialog as movement method routes a tap on it to
        // onLinkClicked.
        getCheckboxLabel().setText(Html.fromHtml(getString(StringResources.generate_id_label)));
        getCheckboxLabel().setLinksClickable(true);
        getCheckboxLabel().setMovementMethod(new LinkDialog(this, getActivity()));
        // Registered once the views exist, so validation runs on each edit from then on.
        getInputView().addTextChangedListener(this);
        if (defaultTextColor < 0) {
            defaultTextColor = getMessageView().getCurrentTextColor();
        }
    }

    @Override
    protected void onBeforeShow(View view) {
        super.onBeforeShow(view);
        // Selecting the whole prefilled name lets typing replace it.
        if (getInputView().length() > 0) {
            getInputView().setSelection(0, getInputView().length());
        }
        // Generating a new ID is the default each time the dialog is shown.
        getCheckBox().setChecked(true);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any exception while setting the texts is printed and swallowed.
        try {
            setTitle(getString(StringResources.copy_title));
            setInputHint(getString(StringResources.name_hint) + "...");
            setPositiveButtonText(getString(StringResources.copy_label));
            setNegativeButtonText(getString(StringResources.cancel_label));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLongClick(String str) {
    }

    /**
     * The link in the checkbox label opens an explanation of generated IDs, unless isDetached() is true.
     */
    @Override
    public void onLinkClicked(String viewId, LinkDialog.LinkType type, String url) {
        if (!isDetached()) {
            Haptics.performHaptic(getInputView());
            MessageDialog2.showInfo(getActivity(), LayoutIds.ic_info, getString(StringResources.generate_id_info_title), getString(StringResources.generate_id_info_message));

        }
    }
}
