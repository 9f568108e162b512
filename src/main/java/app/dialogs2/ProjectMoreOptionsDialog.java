/*
 * Shows a bottom-sheet menu of project options for the QcmFile held by a ProjectEditor: adding or
 * removing encryption, changing the read password, and setting, recording, editing or removing the
 * background sound. create assigns the editor before showing the sheet, because onCreateDialog
 * inflates the menu and updateMenu reads the file's state through it. Sound changes go through the
 * soundSource accessor built in onViewCreated, then passesValidators and writeResource, which keep
 * the editor's file and sound lists in step, then commitChanges when autoCommit is set. The
 * protection and password actions dismiss the sheet and show it again under dialogTag once their
 * own dialog closes or succeeds.
 */
package app.dialogs2;

import callbacks.MenuFilter;
import promise.Promise;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;
import app.dialog.InputDialog;
import app.dialog.MenuItemBottomSheetDialog;
import app.dialog.UrlDialogs;

import app.dialogs.AudioEditDialog;
import app.dialogs.SoundSettingsDialog;

import app.io2.AppUtils;
import app.io2.DeferredPromise;
import app.io2.ParcelableValueHolder;
import app.io2.ResourceMediaDataSource;
import app.io2.Triplet;
import app.io2.WaitingPromise;

import links.LinkDialog;

import app.media.MenuPresenter;
import app.media2.QcmMediaUtils;

import app.ui.DialogHolder;

import app.resources1.BaseStyleIds;

import app.resources2.ColorIds;
import app.resources2.DrawableIds;
import app.resources2.StringIds2;

import app.resources3.ArrayIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import utils.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.ProjectEditor;
import com.android.qmaker.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ProjectMoreOptionsDialog extends MenuItemBottomSheetDialog implements MenuPresenter.MenuItemClickListener {

    /**
     * Every show and reshow of this sheet uses this tag with the activity's support fragment
     * manager.
     */
    static String dialogTag = "ProjectViewerMoreOptionBottomSheetDialog";

    /**
     * Runs when focus leaves the current-password field. result stays false for an empty entry,
     * because the match check is skipped, and for a wrong password. In both cases the error is set
     * and focus is pulled back after 400 ms, so the user cannot leave the field with an invalid
     * value.
     */
    private static void validateOnFocusLost(CheckBoxDialog inputDialog, EditText passwordVerifEditText, FragmentActivity context, QcmFile qcmFile, View v, boolean hasFocus) {
        if (!hasFocus) {
            String password = inputDialog.getInputView().getText().toString();
            boolean result = false;
            if (StringUtils.isEmpty(password)) {
                passwordVerifEditText.setError(context.getString(StringResources.errorPasswordEmpty));
            } else if (!(result = qcmFile.isMatchEncryptionPassword(password))) {
                passwordVerifEditText.setError(context.getString(StringResources.errorPasswordMismatch));
            }
            if (!result)
                passwordVerifEditText
                        .postDelayed(passwordVerifEditText::requestFocus, 400);
        }
    }

    /**
     * Used as a button interceptor, so returning true keeps the dialog open. It blocks when the
     * new-password view cannot be found, posting a generic toast, or when that field is empty,
     * posting a field error. Both messages are posted to the view queue instead of being shown
     * immediately.
     */
    private static boolean checkPasswordField(CheckBoxDialog dialog, FragmentActivity context, int which) {
        View view = dialog.getInputView();
        EditText passwordEditText = (EditText) dialog.findViewSafely(StringIds.newPasswordInput);

        if (passwordEditText == null) {
            view.post(() -> showErrorToast(context));
            return true;
        } else if ((passwordEditText.getText() + "").isEmpty()) {
            passwordEditText.post(() -> showFieldError(passwordEditText, context));
            return true;
        }

        return false;
    }

    /**
     * Registered as a show listener in buildEncryptionDialog, so the dialog's input view already
     * exists when the focus listener is attached to it.
     */
    private static void attachFocusValidation(CheckBoxDialog dialog, FragmentActivity context, QcmFile qcmFile, DialogInterface dialogInterface) {

        EditText passwordVerifEditText = dialog.getInputView();
        passwordVerifEditText.setOnFocusChangeListener((v, hasFocus) -> {
            validateOnFocusLost(dialog, passwordVerifEditText, context, qcmFile, v, hasFocus);
        });

    }

    private static void showSuccessToast(FragmentActivity context, Pair result) {
        ToastUtils.makeToast(context, context.getString(StringResources.messagePasswordChanged), Toast.LENGTH_SHORT).show();
    }

    /**
     * Retry and Cancel map to the positive and other buttons, which handleEncryptionError turns
     * into a new attempt or a rejection.
     */
    private void showErrorDialog(FragmentActivity context, DeferredPromise promise, Throwable error) {

        DialogUtils.buildMessageDialog(
                context
                , LayoutIds.iconError
                , context.getString(StringResources.titleEncryptionFailed)
                , context.getString(StringResources.messageEncryptionFailed)
                , new String[]{context.getString(StringResources.buttonRetry), context.getString(StringResources.buttonCancel)}
                , (AlertDialogFragment2 dialogInterface, int which) -> {
                    handleEncryptionError(context, promise, error, dialogInterface, which);
                });

    }

    /**
     * Retry builds a fresh password dialog with the same DeferredPromise, so a later success still
     * resolves the promise held by showEncryptionDialog. Any other button rejects it with the
     * original error.
     */
    private void handleEncryptionError(FragmentActivity context, DeferredPromise promise, Throwable error, AlertDialogFragment2 dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            buildEncryptionDialog(context, promise);
        else
            promise.reject(error);
    }

    /**
     * The logged name ends with the promise's final state, so each outcome of the change gets its
     * own event.
     */
    private static void logReadPasswordChange(Promise.PromiseResult result) {
        QcmMaker.getUserStorage().logSystemEvent("change_read_password_" + result.getState());
    }

    /**
     * Odd values of which pass the first test. With the Android constants, BUTTON_POSITIVE (-1)
     * gives -1 & 1 = 1 and BUTTON_NEUTRAL (-3) also gives 1, while BUTTON_NEGATIVE (-2) gives 0
     * and skips the change.
     */
    private void applyPasswordChange(CheckBoxDialog dialog, FragmentActivity context, QcmFile file, DeferredPromise promise, AlertDialogFragment2 dialogInterface, int which) {
        if ((which & 1) == 1 || which == DialogInterface.BUTTON_POSITIVE) {
            // The current password
            EditText oldPasswordEditText = dialog.getInputView();
            // The new password
            EditText newPasswordEditText = (EditText) dialog.findViewSafely(StringIds.newPasswordInput);
            // abort when the new password field is missing
            if (newPasswordEditText == null) {
                ToastUtils.makeToastFromResource(context, StringResources.errorGeneric, Toast.LENGTH_SHORT).show();
                return;
            }

            // Arguments go in the order new password, then current password.
            Promise protectPromise = QcmMediaUtils
                    .protectQcmFileAsync(
                            file
                            , newPasswordEditText.getText().toString()
                            , oldPasswordEditText.getText().toString());

            // forward results to the enclosing promise
            promise.forwardTo(protectPromise, 255, 95);

            // The attached base dialog cannot be canceled by an outside touch while protectPromise
            // runs. Success shows a toast, an error offers a retry, and the outcome is logged in
            // every case.
            WaitingPromise.attachPromise(context, protectPromise, new Triplet<>(

                    new DialogHolder(DialogUtils.createBaseDialog().setCanceledOnTouchOutside(false))
                    , null, null)

            ).onSuccess(result -> {
                showSuccessToast(context, (Pair) result);
            }).onError(error -> {
                showErrorDialog(context, promise, error);
            }).onFinally(r -> {
                Promise.PromiseResult result = r;
                logReadPasswordChange(result);
            });
        }

    }

    /**
     * An empty password throws and lands in the catch, so it is reported like any other failure.
     * On an encrypted file the password removes encryption; otherwise it adds it. A
     * permission-protected file first gets permission through the owner password provider. The
     * file is saved only after the change succeeds.
     */
    private static void toggleEncryption(QcmFile file, AnalyticsLogger userStorage, FragmentActivity context, String input) {
        try {
            if (StringUtils.isEmpty(input)) {
                throw new IllegalArgumentException("Password can't be Null or empty");
            }

            if (file.isEncryptionProtected()) {
                if (file.isPermissionProtected())
                    file.requestPermission(63,
                            QcmMaker.getInstance().getOwnerPasswordProvider().getPassword(file)
                            );

                file.openAndDisableEncryptionProtection(input);
                userStorage.logSystemEvent("qcm_encryption");
            } else {
                if (file.isPermissionProtected())
                    file.requestPermission(63,
                            QcmMaker.getInstance().getOwnerPasswordProvider().getPassword(file)
                            );
                file.protect(input);
                userStorage.logSystemEvent("qcm_decryption");
            }

            file.save();
            Toast.makeText(context, StringResources.messageProtectionUpdated, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

            // The message depends on the file's encryption state after the failure: an encrypted
            // file reports a decryption error, and any other file reports the generic error.
            Toast.makeText(
                    context
                    , context.getString(file.isEncryptionProtected() ?
                            StringResources.errorDecryptionFailed : StringResources.errorGeneric)
                    , Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }

    }

    /**
     * Opens a link clicked in the protection dialog through QcmMaker's link handler, for example
     * the keystore promotion URI added in buildProtectionDialog.
     */
    private static void shareQcm(FragmentActivity context, String input, LinkDialog.LinkType link_type, String link) {

        QcmMaker.getLinkHandler().open(context, link);
    }

    /**
     * Toggling the box clears the "confirm required" error that confirmChecked may have shown.
     */
    private static void clearErrorOnCheck(InputDialog inputDialog, CompoundButton buttonView, boolean isChecked) {
        inputDialog.getCheckboxLabel().setError(null);
    }

    /**
     * Replaces the positive button's default click. The dialog closes with BUTTON_POSITIVE only
     * when the confirmation box is checked; otherwise the label gets an error and takes focus.
     */
    private static void confirmChecked(InputDialog inputDialog, FragmentActivity fragmentActivity, View v) {
        if (!inputDialog.getCheckBox().isChecked()) {
            inputDialog.getCheckboxLabel().setError(fragmentActivity.getString(StringResources.errorConfirmRequired));
            inputDialog.getCheckboxLabel().requestFocus();
        } else
            inputDialog.dismissWithButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Runs on show because getButton needs the shown dialog. The label is made focusable so that
     * requestFocus in confirmChecked can move to it.
     */
    private static void setupConfirmDialog(InputDialog inputDialog, FragmentActivity fragmentActivity, DialogInterface d) {

        inputDialog.getCheckboxLabel().setFocusable(true);
        inputDialog.getCheckboxLabel().setFocusableInTouchMode(true);

        inputDialog.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> clearErrorOnCheck(inputDialog, buttonView, isChecked));

        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((View v) -> confirmChecked(inputDialog, fragmentActivity, v));
    }

    /**
     * Shows this same fragment instance again after the protection dialog closes.
     */
    private void reopenDialog(FragmentActivity fragmentActivity, DialogInterface d) {
        show(fragmentActivity.getSupportFragmentManager(), dialogTag);
    }

    /**
     * Inflated in onCreateDialog and kept for updateMenu, refreshMenu and findMenuItem. It stays
     * null if no activity was attached at that point.
     */
    Menu menu;
    /**
     * Null until onViewCreated runs initSoundListener, and every sound menu action goes through
     * it.
     */
    private SoundSettingsDialog.SoundAccessor soundSource;
    /**
     * Holds the last intent received for request code 2.
     */
    Intent resultIntent;
    protected ProjectEditor editor;
    /**
     * When true, each change made through soundSource is committed to the file immediately.
     */
    boolean autoCommit = true;
    boolean started = false;
    /**
     * Set through the item listener registered in onDialogReady, and passed to addOnItemListenerAt
     * by addOnItemListener. It is 0 until that listener fires.
     */
    int pendingCode = 0;

    public ProjectMoreOptionsDialog() {
        setStyles(StyleIds.moreOptionsDialog, BaseStyleIds.bottomSheetTheme);
        setLockOrientation(true);
    }

    @Override
    protected void onDialogReady(FragmentActivity fragmentActivity, Dialog dialog) {
        super.onDialogReady(fragmentActivity, dialog);

        // The callback's object is cast to Integer, so any other type would throw
        // ClassCastException.
        addOnItemListenerWith(this, 1000, object -> {
            setPendingCode((Integer) object);
        });
    }

    /**
     * Throws NullPointerException if editor was never assigned, which create does before showing.
     */
    QcmFile getFile() {
        return editor.getFile();
    }

    private void setPendingCode(Integer object) {
        pendingCode = object;
    }

    /**
     * Paths starting with "res/" are looked up in the file's own resources: entries served by this
     * app's content provider play through their provider URI, and other entries stream through
     * ResourceMediaDataSource. Any other string is treated as a URI. The player is returned
     * unprepared, and the caller owns it.
     */
    private MediaPlayer createPlayer(FragmentActivity fragmentActivity, String object) throws IOException {

        Uri uri = Uri.parse(object);
        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            if (object.startsWith("res/")) {
                QPackage.Section.Entry resEntry = getFile().getResource().getEntry(object);
                //  if the entry is served by the application provider
                if (resEntry.getUriString().startsWith("content://" + fragmentActivity.getPackageName()))
                    mediaPlayer.setDataSource(fragmentActivity, QcmFileContentProvider.getEntryUri(fragmentActivity, resEntry));
                else //  else use the ressource datasource
                    mediaPlayer.setDataSource(new ResourceMediaDataSource(resEntry));
            } else
                mediaPlayer.setDataSource(fragmentActivity, uri);
        } catch (IOException | RuntimeException e) {
            // Releasing before rethrowing frees the native player that no caller will ever
            // receive.
            mediaPlayer.release();
            throw e;
        }

        return mediaPlayer;
    }

    private void showUrlDialog(SoundSettingsDialog.SoundAccessor accessor) {

        FragmentActivity context = getActivity();
        // Appending "" turns a null sound into the text "null". That text fails the "http" test
        // below, so the field starts empty.
        String initialUrl = accessor.get() + "";
        initialUrl = initialUrl.startsWith("http") ? initialUrl : "";
        UrlDialogs.show(context, DrawableIds.iconLink
                , getString(StringIds2.titleSoundUrl)
                , initialUrl
                , getString(StringIds2.hintUrl)
                , new ResultCallback2<String>() {
                    @Override
                    public void onComplete(String result) {
                        String url = result;
                        if (!url.startsWith("http"))
                            url = "http://" + url;

                        if (url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))
                            accessor.set(url);
                        else {
                            clearMenu();
                            ToastUtils.makeToastFromResource(context, StringIds2.errorInvalidUrl
                                    , Toast.LENGTH_LONG
                            ).show();
                        }
                        // Runs for both valid and rejected input, so the menu matches the file's
                        // sound state afterwards.
                        refreshMenu();
                    }
                });
    }

    /**
     * Uses the same parity test as applyPasswordChange: any button that would not apply the change
     * brings the sheet back.
     */
    private void onProtectionChoice(FragmentActivity context, AlertDialogFragment2 alertDialogFragment, int which) {
        if ((which & 1) != 1 && which != DialogInterface.BUTTON_POSITIVE)
            show(context.getSupportFragmentManager(), dialogTag);
    }

    private void reopenOnDismiss(FragmentActivity context, DialogInterface di) {
        show(context.getSupportFragmentManager(), dialogTag);
    }

    private void reopenAfterChange(FragmentActivity context, QcmFile file) {
        show(context.getSupportFragmentManager(), dialogTag);

    }

    /**
     * Returns null when the fragment is detached. The DeferredPromise is shared with
     * buildEncryptionDialog and its retries, so the sheet reopens when any attempt succeeds.
     */
    private AlertDialogFragment2 showEncryptionDialog() {
        FragmentActivity context = getActivity();
        if (context == null)
            return null;
        DeferredPromise promise = new DeferredPromise();
        AlertDialogFragment2 dialog = buildEncryptionDialog(context, promise)
                .addButtonClickListener((dialogInterface, which) -> onProtectionChoice(context, dialogInterface, which));
        // The sheet is shown again on dismiss, on a non-confirming button, and on success, so each
        // way out of the password flow returns the user to it.
        dialog.addDismissListener(di -> reopenOnDismiss(context, di));
        promise.onSuccess(file -> reopenAfterChange(context, (QcmFile) file));
        return dialog;
    }

    /**
     * Derives item state from the file. Protect and unprotect are mutually exclusive by encryption
     * state. The sound item reads "Change" with an edit icon when a sound URI exists and "Add"
     * otherwise, and the edit and remove items appear only when a sound exists.
     */
    private void updateMenu(Menu menu) {
        QPackageImpl qPackage = getFile();

        boolean isEncryptionProtected = qPackage.isEncryptionProtected();
        { // Encryption
            menu.findItem(StringIds.actionUnprotect).setVisible(isEncryptionProtected);
            menu.findItem(StringIds.actionProtect).setVisible(!isEncryptionProtected);
        }

        {  //bg Sound

            boolean soundExists = !TextUtils.isEmpty(qPackage.getSummary().getSoundUri());
            MenuItem addItem = menu.findItem(StringIds.actionBackgroundSound);
            MenuItem removeItem = menu.findItem(StringIds.actionRemoveSound);
            if (addItem != null) {
                addItem.setTitle(getString(
                        StringResources.formatBackgroundSound
                        , getString(soundExists ?
                                StringResources.labelChange
                                : StringResources.labelAdd)));
                addItem.setIcon(soundExists ?
                        LayoutIds.iconSoundEdit : LayoutIds.iconSoundAdd);
                addItem.setContentDescription(getString(StringResources.descriptionBackgroundSound));

                // The edit item is only updated when the add item is present in the inflated menu.
                MenuItem delete = menu.findItem(StringIds.actionEditSound);
                if (delete != null)
                    delete.setVisible(soundExists);
            }
            if (removeItem != null)
                removeItem.setVisible(soundExists);
        }


        // Whichever of protect or unprotect is visible receives the accessibility description.
        // Unprotect is used when protect is absent or hidden.
        MenuItem privateOrPublicItem = menu.findItem(StringIds.actionProtect);

        if (privateOrPublicItem == null || !privateOrPublicItem.isVisible())
            privateOrPublicItem = menu.findItem(StringIds.actionUnprotect);

        if (privateOrPublicItem != null)
            privateOrPublicItem.setContentDescription(getString(StringResources.descriptionProtection));

    }

    @Override
    public void onStart() {

        super.onStart();
        started = true;
    }


    /**
     * editor is assigned before show, because onCreateDialog and updateMenu read the file through
     * it. A null dismiss listener is simply not registered.
     */
    public static ProjectMoreOptionsDialog create(FragmentActivity context, ProjectEditor editor, DialogInterface.OnDismissListener onDismissListener) {
        ProjectMoreOptionsDialog fragment = new ProjectMoreOptionsDialog();

        if (onDismissListener != null)
            fragment.addOnDismissListener(onDismissListener);

        fragment.editor = editor;
        fragment.show(context.getSupportFragmentManager(), dialogTag);
        return fragment;
    }

    /**
     * Opens the audio editor on the current sound path, using createPlayer to play paths and
     * writing the edited path back through the accessor. Every registered MenuFilter is then
     * applied to the new dialog.
     */
    private void recordSound(SoundSettingsDialog.SoundAccessor accessor) {
        FragmentActivity context = getActivity();
        AudioEditDialog recordDialog = AudioEditDialog.newInstance(context
                , (filepath) -> createPlayer(context, filepath)

                , (String) accessor.get(), true, (path) -> {
                    accessor.set(path);
                });

        {
            for (MenuFilter itemFilter : listeners) {
                itemFilter.apply(recordDialog);
            }
        }
    }

    /**
     * When the file is missing, ensureFileLoaded has already shown a toast and dismissed the
     * sheet, so the menu is left untouched.
     */
    private void refreshMenu() {
        if (!ensureFileLoaded())
            return;
        updateMenu(menu);
        clearMenu();
    }

    /**
     * The main input holds the current password, and the extra field with id newPasswordInput
     * holds the new one. Listeners are added after showDialog: the click applies the change, the
     * interceptor blocks an empty new password, and the show listener adds focus validation to the
     * current-password field.
     */
    private AlertDialogFragment2 buildEncryptionDialog(FragmentActivity context, DeferredPromise promise) {
        QcmFile file = getFile();
        CheckBoxDialog dialog = new CheckBoxDialog();
        dialog.setDialogStyle(StyleIds.passwordDialog);
        dialog.setIconResource(LayoutIds.iconPassword);
        dialog.setIconVisible(true);
        dialog.setTitle(context.getString(StringResources.titleChangePassword));
        dialog.setMessage(context.getString(StringResources.messageChangePassword));
        dialog.setMessageTextSize(context.getResources().getDimension(ColorIds.smallTextSize));
        dialog.setInputMode(1, false);
        dialog.setInputHint(context.getString(StringResources.hintCurrentPassword));
        dialog.setCheckboxVisible(true);
        dialog.setLabelClickToggles(true);
        dialog.setCheckboxText(context.getString(StringResources.labelChangePasswordCheckbox));
        dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, context.getString(StringResources.buttonConfirm));
        dialog.setExtraLabel(context.getString(StringResources.labelNewPassword));
        dialog.setExtraHint(context.getString(StringResources.hintNewPassword));
        dialog.showDialog(context, "change_encryption_dialog");
        dialog.addButtonClickListener((dialogInterface, which) -> applyPasswordChange(dialog, context, file, promise, dialogInterface, which));
        // returning true keeps the dialog open while the input is invalid
        dialog.addButtonInterceptor(which -> checkPasswordField(dialog, context, which));
        dialog.addShowListener(dialogInterface -> attachFocusValidation(dialog, context, file, dialogInterface));
        return dialog;
    }

    /**
     * Title, icon, message and first button all follow the file's current encryption state, and
     * confirming calls toggleEncryption with the typed password. When adding protection, a
     * keystore promotion URI from remote configuration, if present, is appended to the message,
     * and a confirmation checkbox must be checked before the dialog accepts.
     */
    private InputDialog buildProtectionDialog() {
        QcmFile file = getFile();

        FragmentActivity context = getActivity();
        AnalyticsLogger userStorage = QcmMaker.getUserStorage();
        boolean encrypted = file.isEncryptionProtected();
        String qcmKeystorePromotionalUri = null;
        String content = encrypted ? context.getString(StringResources.messageRemoveProtection)
                : context.getString(StringResources.messageAddProtection);
        int titleRes = encrypted ? StringResources.titleRemoveProtection : StringResources.titleAddProtection;
        int layoutRes = encrypted ? LayoutIds.iconUnprotect : LayoutIds.iconProtect;
        boolean hasSpecialKeystore = false;

        if (!encrypted) {

            qcmKeystorePromotionalUri = QcmMaker.getRemoteConfiguration().getQcmKeystorePromotionalUri();
            // The assignment inside the test records whether the promotion was appended. That flag
            // later selects the smaller message text.
            if (hasSpecialKeystore = !StringUtils.isEmpty(qcmKeystorePromotionalUri)) {
                content += context.getString(StringResources.formatKeystorePromotion, qcmKeystorePromotionalUri);
            }

        }
        InputDialog fileProtectDailog = InputDialog.createInputDialog(context
                , layoutRes
                , context.getString(titleRes)
                , content
                , null
                , context.getString(StringResources.hintPassword)
                , new String[]{encrypted ? context.getString(StringResources.buttonUnprotect) : context.getString(StringResources.buttonProtect)
                , context.getString(StringResources.buttonDismiss)}
                , value -> {
                    toggleEncryption(file, userStorage, context, (String) value);
                });

        fileProtectDailog.setKeepOpen(true)
                .setLinkClickListener((s1, link_type, link) -> {
                    shareQcm(context, s1, link_type, link);
                })
                .setHideKeyboardOnShow(false)
                .setCanceledOnTouchOutside(false);

        if (!encrypted) {

            fileProtectDailog.setCheckboxVisible(true);
            fileProtectDailog.setLabelClickToggles(true);
            fileProtectDailog.setCheckboxText(context.getString(StringResources.labelConfirmProtection));
            fileProtectDailog.addShowListener((dialogInterface) -> {
                setupConfirmDialog(fileProtectDailog, context, dialogInterface);
            });

        }
        // smaller message text when the keystore promotion is shown
        if (hasSpecialKeystore)
            fileProtectDailog.setMessageTextSize(context.getResources().getDimension(ColorIds.smallTextSize));

        return fileProtectDailog;
    }

    private static void showErrorToast(FragmentActivity context) {
        ToastUtils.makeToastFromResource(context, StringResources.errorGeneric, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the field error and moves focus to the new-password field so the user can correct it
     * directly.
     */
    private static void showFieldError(EditText passwordEditText, FragmentActivity context) {
        passwordEditText.setError(context.getString(StringResources.errorNewPasswordEmpty));
        passwordEditText.requestFocus();
    }

    /**
     * Adds only a non-null name that is not already present, and only when the editor has a list.
     * The return value tells whether the list changed; a duplicate returns false.
     */
    private boolean addToFileList(String name) {
        if (name == null)
            return false;
        List fileList = editor.getFileList();
        if (fileList != null && !fileList.contains(name)) {
            fileList.add(name);
            return true;
        }
        return false;
    }

    /**
     * Mirrors addToFileList: it returns true only when a non-null name was present and was
     * removed.
     */
    private boolean removeFromSoundList(String name) {
        if (name == null)
            return false;
        List list = editor.getSoundList();
        if (list != null && list.contains(name)) {
            list.remove(name);
            return true;
        }
        return false;
    }

    /**
     * Same rules as addToFileList, applied to the editor's sound list.
     */
    private boolean addToSoundList(String name) {
        if (name == null)
            return false;
        List list = editor.getSoundList();
        if (list != null && !list.contains(name)) {
            list.add(name);
            return true;
        }
        return false;
    }

    /**
     * Returns false after showing a toast and dismissing the sheet when the editor has no file.
     * Callers stop at that point.
     */
    private boolean ensureFileLoaded() {
        if (getFile() == null) {
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.errorFileUnavailable, Toast.LENGTH_SHORT).show();
            dismiss();
            return false;
        }
        return true;
    }

    /**
     * A validator returning true rejects the value, because each result is negated before being
     * combined. With results false and false the value passes; any single true fails it. The &=
     * operator does not short-circuit, so every validator runs on the same holder. With no
     * validators the value always passes.
     */
    private boolean passesValidators(String tag, Object value) {
        if (!validators.isEmpty()) {
            boolean isAccepted = true;
            ParcelableValueHolder holder = new ParcelableValueHolder(value);
            for (SoundSettingsDialog.ChangeFilter validator : validators) {
                isAccepted &= !validator.accept(getFile(), tag, holder);
            }
            return isAccepted;
        }
        return true;
    }

    private void setSoundResource(String tag, String resName, String path) {
        // filter with validators
        try {
            // Validators always receive the fixed tag "background_sound_resource", not the tag
            // parameter. The tag is passed to writeResource as its path argument and the sound
            // location as contentUrl. The returned path becomes the summary's sound URI.
            if (passesValidators("background_sound_resource", path)) {
                getFile().getSummary().setSoundUri(writeResource(getFile().getResEditor(), resName, tag, path));
                ToastUtils.makeToastFromResource(getActivity(), StringIds2.messageSoundSet, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Failures show the error toast instead of the success one.
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.message_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Stores contentUrl under the resource path and returns the stored location. A null contentUrl
     * deletes by type, adds the deleted location to the sound list, and returns null. An http or
     * https URL is stored as a URI and counts as changed only if it differs from the current
     * mapping. A content URI or a local file is copied under destName and counts as changed only
     * if that entry did not exist before.
     */
    private String writeResource(QcmFile.ResEditor resourceEditor, String destName, String path, String contentUrl) throws IOException {
        String destPath = null;
        boolean uriChanged = false;
        if (contentUrl == null) { // removing
            destPath = resourceEditor.deleteByType(path);

            if (destPath != null)
                addToSoundList(destPath);

            return null;
        } else if (contentUrl.startsWith("http://") || contentUrl.startsWith("https://")) {
            uriChanged = !Objects.equals(resourceEditor.getUriMap().get(path), contentUrl);
            destPath = resourceEditor.set(path, contentUrl);
        } else if (contentUrl.startsWith("content")) {
            Uri uri = Uri.parse(contentUrl);
            uriChanged = !resourceEditor.getResEntry(
                    path
                    , destName
            ).exists();
            destPath = resourceEditor.set(

                    path
                    , getContext().getContentResolver().openInputStream(uri)
                    , destName
            );
        } else {
            File contentFile = DirectoryFileIoInterface.resolveFile(contentUrl);
            uriChanged = !resourceEditor.getResEntry(
                    path
                    , destName
            ).exists();
            destPath = resourceEditor.set(

                    path
                    , new FileInputStream(contentFile)
                    , destName
            );
        }
        //add to current file list
        if (uriChanged)
            addToFileList(destPath);

        //remove from SoundList
        removeFromSoundList(destPath);

        return destPath;
    }

    /**
     * The accessor reads and writes the summary's sound URI. A null path deletes the "sounds"
     * resources and moves the old URI to the sound list before clearing it. A non-null path goes
     * through setSoundResource, and the callers refresh the menu afterwards. The final refreshMenu
     * syncs the menu once the accessor exists.
     */
    private void initSoundListener() {
        soundSource = new SoundSettingsDialog.SoundAccessor() {

            @Override
            public String get() {
                return getFile().getSummary().getSoundUri();
            }

            public void setSoundPath(String path) {
                if (!ensureFileLoaded())
                    return;

                try {
                    QcmFile qcmFile = getFile();
                    // if url is not null
                    if (path != null) {
                        setSoundResource("sounds", "background_sound", path);
                    } else {
                        qcmFile.getResEditor().deleteByPath("sounds");
                        addToSoundList(qcmFile.getSummary().getSoundUri());
                        qcmFile.getSummary().setSoundUri(null);
                        ToastUtils.makeToastFromResource(getActivity(), StringIds2.messageSoundRemoved, Toast.LENGTH_SHORT).show();
                        refreshMenu();
                    }
                    // setSoundResource catches its own failures, so the commit still runs after a
                    // rejected or failed set. An IOException here comes from the removal branch or
                    // from the commit.
                    if (autoCommit)
                        qcmFile.commitChanges();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void set(Object object) {
                setSoundPath((String) object);
            }
        };
        refreshMenu();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The menu is inflated into a standalone MenuBuilder and handed to the base class before
        // super builds the dialog, so the sheet shows items that reflect the file's current state.
        Activity context = getActivity();
        if (context != null) {

            Menu menu = new androidx.appcompat.view.menu.MenuBuilder(context);
            context.getMenuInflater().inflate(ArrayIds.projectMoreOptions, menu);
            this.menu = menu;
            updateMenu(this.menu);

            setMenu(menu);
        }
        return super.onCreateDialog(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // soundSource is built here rather than in the constructor, because reading the file needs
        // the editor and a live fragment.
        initSoundListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Code 2 matches the recording and picking requests made in onMenuItemClick. The
            // returned data string is handed to the accessor, and the menu is refreshed even when
            // that fails.
            if (requestCode == 2) {
                try {
                    resultIntent = data;
                    if (data != null) {
                        soundSource.set(data.getDataString());
                    }
                } catch (Exception e) {
                    ToastUtils.makeToastFromResource(getActivity(), StringIds2.errorFileUnavailable, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } finally {
                    refreshMenu();
                }
            }
        }
    }

    @Override
    public boolean addOnItemListener(MenuPresenter.MenuItemClickListener onMenuItemClickListener) {
        // Forwards the listener together with the most recent pendingCode.
        return addOnItemListenerAt(onMenuItemClickListener, pendingCode);
    }

    /**
     * Protection and password actions dismiss the sheet first, and their dialogs show it again
     * afterwards. Sound actions act in place, with recording and picking coming back through
     * onActivityResult. The method always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == StringIds.actionProtect || item.getItemId() == StringIds.actionToggleProtection) {

            // The activity is read before dismiss and kept for the reopen listener, which runs
            // after this sheet has closed.
            FragmentActivity context = getActivity();
            dismiss();
            InputDialog inputDialog = buildProtectionDialog();

            {
                inputDialog.addDismissListener((dialogInterface -> {
                    reopenDialog(context, dialogInterface);
                }));
            }
        } else if (item.getItemId() == StringIds.actionChangePassword) {
            dismiss();
            showEncryptionDialog();
        } else if (item.getItemId() == StringIds.actionEditSound) {
            recordSound(soundSource);
        } else if (item.getItemId() == StringIds.actionRecordSound) {
            QcmMediaUtils.startAudioRecording(this, 2);
        } else if (item.getItemId() == StringIds.actionPickSound) {
            QcmMediaUtils.pickAudio(this, 2);
        } else if (item.getItemId() == StringIds.actionSoundUrl) {
            showUrlDialog(soundSource);
        } else if (item.getItemId() == StringIds.actionRemoveSound) {// remove

            soundSource.set(null);

        }

        return false;
    }

    /**
     * Checked by passesValidators before a background sound is stored. Registration goes through
     * AppUtils.addToQueue with a caller-given priority.
     */
    final ConcurrentLinkedQueue<SoundSettingsDialog.ChangeFilter> validators = new ConcurrentLinkedQueue<>();

    public boolean addValidator(SoundSettingsDialog.ChangeFilter onMenuItemFocusedListener, int priority) {
        return AppUtils.addToQueue(validators, onMenuItemFocusedListener, true, priority);
    }

    /**
     * Each filter here is applied to the audio editor dialog opened by recordSound.
     */
    final ConcurrentLinkedQueue<MenuFilter> listeners = new ConcurrentLinkedQueue<MenuFilter>();

    public boolean addListener(MenuFilter listener) {
        return AppUtils.addToQueue(listeners, listener, true, -1);
    }

    @Override
    public MenuItem findMenuItem(int id) {
        // Searches this sheet's own inflated menu first and falls back to the base lookup when the
        // menu is null or lacks the id.
        if (menu != null) {
            MenuItem item;
            if ((item = this.menu.findItem(id)) != null)
                return item;
        }
        return super.findMenuItem(id);
    }
}
