/*
 * Asks for a name under which a questionnaire file is saved as a new .qcm document in the
 * workspace, and then runs the export. newInstance proposes a free title and shows the dialog.
 * While the user types, afterTextChanged looks for a workspace document with the same lowercased
 * name and hides the save button when it finds one. Pressing save goes through saveNamed and
 * saveIfAvailable to saveQcm. saveQcm first collects any owner or user password through extra
 * dialogs, re-entering itself via resumeSave, and then exports on the task executor behind a
 * progress dialog. The checkbox decides whether the export receives a generated ID, and outcomes
 * go to the FileEditorListener and to a toast.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;
import app.io2.DocumentFileUtils;
import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import app.feedback.WorkspaceStorage;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.utils.DocumentScanner;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.ToolKits;

import results.PackageResult;

import data.DataManager;

import callbacks.ResultCallback2;

import common.FileNameUtils;
import utils.Haptics;
import utils.StringUtils;

import links.LinkDialog;

import promise.Promise;

import tasks.BackgroundTask;

import java.io.IOException;

public class NewQcmDialog extends FileEditorDialog implements TextWatcher, LinkDialog.LinkClickListener {


    /**
     * The message colour and text are captured in onViewsReady so that afterTextChanged can
     * restore them after it has shown the name-taken error.
     */
    int defaultTextColor = -1;
    CharSequence defaultHint;

    @Override
    protected void onBeforeShow(View buttonBar) {
        super.onBeforeShow(buttonBar);
        // Selects the whole prefilled name, so typing replaces it instead of adding to it.
        if (getInputView().length() > 0)
            getInputView().setSelection(0, getInputView().length());
        // With no stored checkbox state, the checkbox starts checked, so exports get a generated
        // ID by default.
        if (getCheckboxChecked() == null)
            getCheckBox().setChecked(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString needs the fragment to be attached to a context; any failure here is only
        // logged, and the dialog keeps whatever texts were already set.
        try {
            setTitle(getString(StringResources.title_new_file));
            setInputHint(getString(StringResources.hint_file_name) + "...");
            setPositiveButtonText(getString(StringResources.action_save));
            setNegativeButtonText(getString(StringResources.action_cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onViewsReady(final View buttonBar) {
        super.onViewsReady(buttonBar);
        // Captured only once, before any text change can overwrite the message view.
        if (defaultHint == null)
            defaultHint = getMessageCharSequence();
        getCheckboxContainer().setVisibility(View.VISIBLE);
        getCheckboxLabel().setText(Html.fromHtml(getString(StringResources.text_checkbox_label)));
        getCheckboxLabel().setLinksClickable(true);
        // Link clicks in the checkbox label reach onLinkClicked through LinkDialog.
        getCheckboxLabel().setMovementMethod(new LinkDialog(this, getActivity()));
        getInputView().addTextChangedListener(this);
        if (defaultTextColor < 0)
            defaultTextColor = getMessageView().getCurrentTextColor();

        final FragmentActivity fa = getActivity();
        final NewQcmDialog dialog = this;
        // Replaces the default positive click handling so the dialog can stay open when the name
        // is taken; onSaveClicked dismisses it only after saving has started.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> dialog.onSaveClicked(fa, v));
    }

    private void onSaveClicked(FragmentActivity fa, View v) {
        try {
            // saveNamed returns false when the name is in use, and the dialog then stays open with
            // the input error shown.
            if (saveNamed(getInputText()))
                dismiss();
        } catch (Exception e) {
            // On any failure an alert offers to open the target package. Both of its buttons and
            // the link in its message run the same action, and this dialog is dismissed either
            // way.
            final NewQcmDialog dialog = this;
            Runnable action = () -> dialog.discardAndNotify(fa);
            String[] buttons = new String[]{
                    fa.getString(StringResources.action_fix),
                    fa.getString(StringResources.action_close),
            };

            AlertDialogFragment2 mDialog = DialogUtils.buildMessageDialog(fa, LayoutIds.ic_alert, fa.getString(StringResources.title_save_failed), fa.getString(StringResources.message_save_failed, AppLinkUtils.buildPackageLinkHtml(fa, file, "#browse")),
                    buttons,
                    (md, i) -> runOnChoice(action, md, i)
            );
            mDialog.setLinkClickListener(new RunnableLinkListener(dialog, action));
            dismiss();
        }
    }

    private void discardAndNotify(FragmentActivity fa) {
        // Shows a short waiting toast, then opens the package of the file being saved.
        ToastUtils.makeToastFromResource(fa, StringResources.text_please_wait, Toast.LENGTH_SHORT).show();
        AppLinkUtils.openPackage(fa, file);
    }

    /**
     * The action runs whichever button was chosen.
     */
    private static void runOnChoice(Runnable action, AlertDialogFragment2 md, int which) {
        action.run();
    }


    public static NewQcmDialog newInstance(final FragmentActivity fa, QcmFile file, FileEditorDialog.FileEditorListener listener) {
        NewQcmDialog dialog = new NewQcmDialog();
        dialog.listener = listener;
        dialog.file = file;
        dialog.setIconResource(LayoutIds.ic_new_file);
        String name = file.getTitle();
        int index = 1;
        // appends an index until the title is no longer used by a project
        while (DataManager.getWorkspace().exists(name)) {
            // With 'Quiz' and 'Quiz(1)' both taken, the loop tries 'Quiz(1)' and then settles on
            // 'Quiz(2)'; each candidate is built from the original title, so suffixes never stack.
            name = file.getTitle() + "(" + index + ")";
            index++;
        }
        String message;
        // When requiresSaf holds, the message is prefixed with a permission notice whose link
        // opens the workspace permission settings.
        if (QcmMaker.getWorkspace().requiresSaf()) {
            message = fa.getString(StringResources.text_workspace_permission) + " ";
            dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
                @Override
                public void onLinkClicked(String href, LinkDialog.LinkType type, String url) {
                    SettingActivity.openSettingsLink(dialog.getActivity(), "settings:///workspace/permissions");
                }

                @Override
                public void onLongClick(String url) {
                }
            });
        } else message = "";
        message = message + fa.getString(StringResources.text_new_file);
        // The input is filled before the dialog shows, so onBeforeShow selects this proposed name.
        dialog.setInputText(name);
        dialog.setInputVisible(true);
        dialog.setHideKeyboardOnShow(true);
        dialog.setMessage(message);
        dialog.setCheckboxVisible(true);
        dialog.setAttachEnabled(true);
        dialog.showDialog(fa, "QDialog");
        return dialog;
    }

    private boolean saveNamed(String name) {
        // A name 'Quiz' becomes the child 'Quiz.qcm' of the workspace.
        Uri buildUri = QcmMaker.getWorkspace().buildChildUri(name + ".qcm");
        return saveIfAvailable(name, buildUri);
    }


    private boolean saveIfAvailable(String fileName, Uri destUri) {

        // Only the authorized alternative is checked for an existing document; when it is null,
        // the name is treated as free.
        WorkspaceStorage.UriAlternatives alternatives = QcmMaker.getWorkspace().resolveUris(destUri);

        if (alternatives.getAuthorizedUri() != null) {

            if (DocumentFileUtils.exists(getActivity(), alternatives.getAuthorizedUri())) {
                // Returning false keeps the dialog open, with the error shown on the input.
                getInputView().setError(getString(StringResources.text_file_name_in_use));
                return false;
            }
        }

        // Saving starts with no passwords, and saveQcm asks for them itself if the file is
        // protected. True means saving has begun, not that it has finished.
        saveQcm(getActivity(), fileName, destUri, null, null);
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            // Live name check: 'Math ' is trimmed and lowercased to 'math.qcm', then looked up by
            // display name in the workspace root.
            String name = String.valueOf(s).trim();
            if (name.length() > 0) {
                name = name.toLowerCase();
                name = name + ".qcm";
                Uri root = QcmMaker.getWorkspace().getWorkspaceUri();
                if (DocumentScanner.containsDisplayName(getActivity().getContentResolver(), root, name)) {
                    // A match hides save and shows the taken-name message in the error colour.
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    getMessageView().setText(getString(StringResources.text_file_exists));
                    getMessageView().setVisibility(View.VISIBLE);
                    getMessageView().setTextColor(getActivity().getResources().getColor(DimenIds.error_text_color));
                } else {
                    getMessageView().setTextColor(defaultTextColor);
                    getMessageView().setText(defaultHint);
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
                // Returns before the fallback below, which runs only for a null or blank name.
                return;
            }
        }
        // Blank input restores the hint but keeps save hidden, so an empty name can't be
        // submitted.
        getMessageView().setTextColor(defaultTextColor);
        getMessageView().setText(defaultHint);
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }


    private void saveQcm(final FragmentActivity activity, final String fileName, final Uri uri, final String password, final String confirmPassword) {
        // The export and the messages use the sanitized, trimmed name, while the emptiness check
        // below tests the raw fileName.
        final String targetName = FileNameUtils.sanitize(fileName.trim());
        final QcmFile file = this.file;
        try {
            if (uri == null)
                throw new IllegalArgumentException("The destination uri can't be null");
            if (StringUtils.isEmpty(fileName))
                throw new IllegalArgumentException("The destination file name can't be null or empty");
            final boolean protectWrite = Quasatro.isPermissionProtected(file);
            final boolean protectRead = Quasatro.isEncryptionProtected(file);
            final QcmMaker engine = QcmMaker.getInstance();
            // An explicit password wins over the provider's. If neither yields one, a password
            // dialog is shown and this call ends; a confirmed result re-enters through resumeSave
            // with that password and the same confirmPassword.
            if (protectWrite) {
                final String ownerPassword = StringUtils.isEmpty(password) ? engine.getOwnerPasswordProvider().getPassword(file) : password;
                if (TextUtils.isEmpty(ownerPassword)) {
                    QcmDialogs.showPasswordDialog(activity, file, new ResultCallback2<PackageResult<String, Boolean>>() {
                        @Override
                        public void onComplete(PackageResult<String, Boolean> result) {
                            if (result.confirmed)
                                resumeSave(NewQcmDialog.this, activity, targetName, uri, result.value, confirmPassword);
                        }
                    });
                    return;
                } else {
                    file.requestPermission(63, ownerPassword);
                }
            }

            // Read protection follows the same pattern with confirmPassword and the user password
            // provider. A resumed call runs both checks again and now finds the passwords it was
            // given, so it passes through.
            if (protectRead) {
                final String userPassword = StringUtils.isEmpty(confirmPassword) ? engine.getUserPasswordProvider().getPassword(file) : confirmPassword;
                if (TextUtils.isEmpty(userPassword)) {
                    QcmDialogs.showUnlockDialog(activity, file, new ResultCallback2<PackageResult<String, Boolean>>() {
                        @Override
                        public void onComplete(PackageResult<String, Boolean> result) {
                            if (result.confirmed)
                                resumeSave(NewQcmDialog.this, activity, targetName, uri, password, result.value);
                        }
                    });
                    return;
                }
                file.openEncryptionProtection(userPassword);
            }
            // The progress dialog can't be cancelled and keeps the screen on until whenDone closes
            // it, whether the export succeeds or fails.
            final ProgressDialogFragment pd = ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.text_please_wait));
            pd.setKeepScreenOnFlag(true);
            pd.setLockOnShow(true);
            pd.setCancelable(false);

            DataManager.getTaskExecutor().execute(new BackgroundTask<String>() {

                @Override
                protected String doInBackground(Promise.PromiseArgs args) throws IOException {
                    // Arguments arrive in the order passed to execute: the file first, then the
                    // sanitized name.
                    QcmFile target = (QcmFile) args.get(0);
                    String name = (String) args.get(1);
                    // An ID is generated from the ID seed only when the checkbox is checked, and
                    // null is passed otherwise. The export returns the saved document's URI
                    // string.
                    return DataManager.getFileExporter().export(target, uri.toString(), name, getCheckBox().isChecked() ? ToolKits.generateID(DataManager.getIdSeed()) : null).getUriString();
                }
            }, file, targetName)
                    .thenOn(new Promise.PromiseCallback<String>() {

                        @Override
                        public void onPromise(String result) {
                            // The listener receives the saved URI and the checkbox state.
                            if (listener != null)
                                listener.onFileSaved(file, result, getCheckBox().isChecked());
                            ToastUtils.makeToast(activity, activity.getString(StringResources.text_file_saved) + "...", Toast.LENGTH_LONG).show();
                        }
                    })
                    .onError(new Promise.PromiseCallback<Throwable>() {

                        @Override
                        public void onPromise(Throwable error) {

                            error.printStackTrace();
                            if (listener != null)
                                listener.onFileError(error);
                            ToastUtils.makeToast(activity, String.format(activity.getString(StringResources.text_error_saving_file), file.getName(), targetName), Toast.LENGTH_LONG).show();
                        }
                    })
                    .whenDone(new Promise.PromiseCallback<Promise>() {
                        @Override
                        public void onPromise(Promise promise) {
                            if (pd.isDialogShowing())
                                pd.cancelDialog();
                        }
                    });
        } catch (Exception e) {
            // Synchronous failures, including the argument checks above, reach the listener and a
            // toast in the same way as a failed export.
            e.printStackTrace();
            if (listener != null)
                listener.onFileError(e);
            ToastUtils.makeToast(activity, String.format(activity.getString(StringResources.text_error_saving_file), file.getName(), targetName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by the password dialogs' callbacks to restart saveQcm with the collected passwords.
     */
    static void resumeSave(NewQcmDialog dialog, FragmentActivity activity, String fileName, Uri uri, String password, String confirmPassword) {
        dialog.saveQcm(activity, fileName, uri, password, confirmPassword);
    }

    @Override
    public void onLinkClicked(String href, LinkDialog.LinkType type, String url) {
        // Ignored once the fragment is detached, since getActivity and getString need it to be
        // attached.
        if (isAdded()) {
            Haptics.performHaptic(getInputView());
            MessageDialog2.showInfo(getActivity(), LayoutIds.ic_info, getString(StringResources.title_checkbox_help), getString(StringResources.message_checkbox_help));

        }
    }

    @Override
    public void onLongClick(String url) {

    }
}
