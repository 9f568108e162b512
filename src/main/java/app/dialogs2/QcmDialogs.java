/*
 * Builds and shows the app's dialogs around quiz packages: unlocking password-protected or
 * encrypted packages, showing a file's location and dates, asking for storage, notification and
 * persisted URI access, confirming deletes, shares and edits, exporting or importing copies into
 * the workspace, and a splash dialog that waits on an engine future. Most methods create an
 * AlertDialogFragment2, MessageDialog2 or InputDialog through DialogUtils or MessageDialog2
 * helpers, attach button, link and show listeners, and report the outcome through a
 * ResultCallback2. The export flow runs exportPackage, then resolveExportPath, then
 * createExportLocationDialog, and only after a positive tap exportToPath and runExportTask, ending
 * in onPackageExported. Unlock dialogs keep a reference to themselves in a ParcelableValueHolder
 * so their result callback can read the remember-password checkbox. Successful unlocks cache
 * passwords in QcmMaker's password providers with an expiry from getDelayMillis.
 */
package app.dialogs2;

import promise.Promise;
import callbacks.ResultCallback2;

import data.DataManager;

import results.PackageResult;

import app.dialog.AlertDialogFragment;
import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;
import app.dialog.InputDialog;

import app.feedback.WorkspaceStorage;

import app.io2.AppUtils;
import app.io2.DeferredPromise;
import app.io2.DocumentFileUtils;
import app.io2.FileAccess;
import app.io2.ParcelableValueHolder;
import app.io2.Triplet;
import app.io2.UriUtils;

import app.licence.LicenceStatus;

import app.resources3.ContentLayouts;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.RawIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.AboutActivity;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.activities.WebViewActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.QcmFileUtils;
import com.quasatro.qcm.keystore.core.QcmLock;

import com.android.qmaker.core.app.editor.EditorSession;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;

import keystore.ui.KeystoreDialogs;

import storage.AppDirectories;

import filesystem.DirectoryRef;

import helpers.DateUtils;
import toolkit.ProgressHelper;
import utils.StringUtils;

import tasks.BackgroundTask;
import tasks.Task;

import helpers.ActivityLauncher;
import app.log.EventLogger;
import images.ImageLoader;
import links.LinkDialog;
import app.ui.DeleteResult;
import callbacks.ResultListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Every member shown is static, so callers use the class name and never create an instance.
 */
public abstract class QcmDialogs extends DialogUtils {

    /**
     * Builds the owner-password (permission) unlock dialog. The result callback and the optional
     * retry runnable are created before the dialog exists, so both reach the dialog later through
     * the holder. When showForcedUnlock is false, no retry runnable is passed and DialogUtils gets
     * null instead.
     */
    private static InputDialog createPermissionUnlockDialog(final FragmentActivity activity, final QPackage qp, final String message, final boolean showForcedUnlock, final ResultCallback2 callback) {
        final ParcelableValueHolder holder = new ParcelableValueHolder();
        // The value that setValue returns is cast and kept as the dialog, so the holder and the
        // local variable refer to the same InputDialog that the callbacks below read.
        final InputDialog unlockLockDialog = (InputDialog) holder.setValue(DialogUtils.buildPermissionUnlockDialog(activity, qp, message, showForcedUnlock ? new Runnable() {
            @Override
            public void run() {
                // The retry path reads the checkbox of the dialog being replaced before it builds
                // a new one, so a ticked "remember" choice survives the retry.
                AlertDialogFragment2 old = holder.getIfInstanceOf(InputDialog.class);
                boolean checked = old.getCheckBox() != null && old.getCheckBox().isChecked();

                // The recursive call passes showForcedUnlock as true, so the replacement dialog
                // offers the same retry path again.
                InputDialog newDialog = createPermissionUnlockDialog(activity, qp, message, true, callback);
                newDialog.addShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The tick is restored from the show listener, once the new dialog is on
                        // screen. It only ever sets the box to checked and never clears it.
                        if (checked && newDialog.getCheckBox() != null)
                            newDialog.getCheckBox().setChecked(true);
                    }
                });
            }
        } : null, new ResultCallback2<PackageResult>() {
            @Override
            public void onComplete(final PackageResult result) {

                try {
                    // success is unboxed from the result. Any exception inside this try, including
                    // a null success or a failing provider, is printed and swallowed, and the
                    // callback below still receives the result.
                    if ((Boolean) result.success) {
                        boolean rememberPassword = true;
                        AlertDialogFragment2 cd = (InputDialog) holder.getValue();
                        if (cd != null && cd.getCheckBox() != null && cd.getCheckBox().getVisibility() == View.VISIBLE) {
                            rememberPassword = cd.getCheckBox().isChecked();
                        }

                        // unlock action succeeded, remember the owner password for this package
                        QcmMaker.getInstance()
                                .getOwnerPasswordProvider()
                                .putExpiring(qp, (String) result.value,
                                        rememberPassword,
                                        getDelayMillis(qp, rememberPassword));
                        // Once the package's encryption protection is open, the user password
                        // stored in its config is also cached. It is stored with remember set to
                        // false, so getDelayMillis gives it the 5000 ms expiry.
                        if (Quasatro.isEncryptionProtectionOpened(qp)) {
                            String userPassword = qp.getSummary().getConfig().getUserPassword();
                            if (!TextUtils.isEmpty(userPassword))
                                QcmMaker.getInstance()
                                        .getUserPasswordProvider().putExpiring(qp, userPassword, false,
                                                getDelayMillis(qp, false));

                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The caller is notified on failure as well as on success, and it must inspect
                // result.success itself.
                if (callback != null)
                    callback.onComplete(result);
            }
        }));

        unlockLockDialog.setInputRequired(true);
        // The remember checkbox is shown in every workspace mode except DUAL.
        unlockLockDialog.setCheckboxVisible(QcmMaker.getWorkspaceMode() != QcmMaker.WorkspaceMode.DUAL);
        unlockLockDialog.setCheckboxText(activity.getString(StringResources.ei));

        EventLogger.getInstance().log("editor.signal", null, "caution_edit_locked", unlockLockDialog, qp);
        return unlockLockDialog;
    }

    /**
     * Shows size, name, parent folder and modification time of a package. The folder is a
     * "#browse" link, and on Android Q and later a positive button also opens it. parentUri is the
     * location that browseLocation tries to open.
     */
    public static AlertDialogFragment2 showFileLocationDialog(final FragmentActivity activity, final QPackage qp) {
        Uri uri = Uri.parse(qp.getUriString());
        String parentUri = null;
        final long fileBytes = qp.length();
        long fileTime = qp.lastModifiedAt();
        String displayPath;
        if (UriUtils.isContentUri(uri) ||
                DocumentsContract.isDocumentUri(activity, uri) ||
                UriUtils.isDocumentUri(uri)) {

            try {
                // For document URIs, the parent is derived from the document id. For example,
                // "primary:Quiz/a.qcm" gives the parent "primary:Quiz". "primary:a.qcm" has no
                // slash, so File.getParent returns null and the id is cut after the colon, giving
                // "primary:". An id without a colon falls back to "primary:".
                String documentId = DocumentsContract.getDocumentId(uri);
                File f = new File(documentId);
                String parentId = f.getParent();
                if (parentId == null) {
                    int colon = documentId.indexOf(':');
                    parentId = colon >= 0 ? documentId.substring(0, colon + 1) : "primary:";
                }
                Uri parentTreeUri = DocumentsContract.buildDocumentUri(uri.getAuthority(), parentId);
                parentUri = parentTreeUri.toString();
            } catch (Exception ignored) {
                // DocumentsContract.getDocumentId throws for URIs that are not document URIs. In
                // that case, the package URI itself becomes the browse target.
                parentUri = uri.toString();
            }


            // The text shown to the user is the parent of the package path. When no path can be
            // derived, the dialog shows "/..".
            displayPath = AppLinkUtils.getPackagePath(activity, qp);
            if (displayPath != null) {
                File f = new File(displayPath);
                displayPath = f.getParent();
            } else {
                displayPath = "/..";
            }


        } else {
            // For non-content URIs, the displayed path comes from the package path. The browse
            // target is computed only for "file" or scheme-less URIs, from the parent of the IO
            // file.
            displayPath = AppLinkUtils.getPackagePath(activity, qp);
            File f = new File(displayPath);
            displayPath = f.getParent();
            if (uri.getScheme() == null || Objects.equals(uri.getScheme(), "file")) {
                File ioFile = QcmFileUtils.getIOFile(qp);
                if (ioFile != null) {
                    ioFile = ioFile.getParentFile();
                }
                Uri parentUri2 = UriUtils.fromFile(activity, ioFile);
                if ((parentUri2 != null)) {
                    parentUri = parentUri2.toString();
                }
            }

            // If no parent URI could be built, browsing falls back to the package's own URI.
            if (parentUri == null) {
                parentUri = qp.getUriString();
            }
        }

        String details = activity.getString(StringResources.gp) + ":\n"
                + UriUtils.formatSize(fileBytes).toString();
        details += "\n\n" + activity.getString(StringResources.fp) + ":\n" + StringUtils.toDisplayText(qp.getName());
        details += "\n\n" + activity.getString(StringResources.dp) + ":\n<a href='#browse'>" + displayPath + "/</a>";
        details += "\n\n" + activity.getString(StringResources.ep) + ":\n" + DateUtils.formatDateTime(fileTime);
        // The message is rendered as HTML so the folder line can carry a clickable link. Plain
        // newlines would be lost, so they become <br/> tags.
        details = details.replace("\n", "<br/>");
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, LayoutIds.u0, activity.getString(StringResources.j1), details, new String[]{activity.getString(StringResources.V0)}, null);
        dialog.setLockOrientation(true);
        final String finalUri = parentUri;
        // Shared by the link and by the positive button. When canOpenPath answers false, or
        // throws, the manage-storage dialog is shown; the false case is also logged as a SAF
        // event. When canOpenPath answers true, only a toast is shown here.
        final Runnable browseLocation = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!AppLinkUtils.canOpenPath(activity, finalUri)) {
                        showManageStorageDialog(activity);
                        QcmMaker.getUserStorage().logSafEvent("view_file_location");
                    } else {
                        ToastUtils.makeToastFromResource(activity, StringResources.Tc, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    showManageStorageDialog(activity);
                }
            }
        };

        // The message holds only the folder link, so any link click is treated as a browse
        // request, whatever its href.
        dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {
                browseLocation.run();
            }

            @Override
            public void onLongClick(String link) {

            }
        });
        // From Android Q (API 29) the dialog gets a positive "browse" button and a neutral button.
        // On older versions, the link is the only way to browse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.setPositiveButtonText(activity.getString(StringResources.Y0));
            dialog.setNeutralButtonText(activity.getString(StringResources.w));
            dialog.addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                @Override
                public void onClick(AlertDialogFragment2 dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        browseLocation.run();
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Builds the encryption (user password) unlock dialog. Retry goes to retryUnlock, and the
     * unlock result goes to onEncryptionUnlocked. The holder is filled only after the dialog is
     * built. This works because both lambdas read it only when the user acts.
     */
    private static InputDialog createEncryptionUnlockDialog(final FragmentActivity activity, final QPackage qcmr, final ResultCallback2 callback, boolean showForcedUpass) {
        final ParcelableValueHolder holder = new ParcelableValueHolder();
        InputDialog inputDialog = DialogUtils.showUnlockDialogOptional(activity, qcmr,
                () -> retryUnlock(holder, activity, qcmr, callback),
                result -> onEncryptionUnlocked(holder, qcmr, activity, callback, (PackageResult) result),
                showForcedUpass);
        inputDialog.setInputRequired(true);
        inputDialog.setCheckboxVisible(QcmMaker.getWorkspaceMode() != QcmMaker.WorkspaceMode.DUAL);
        inputDialog.setCheckboxText(activity.getString(StringResources.ei));
        holder.setValue(inputDialog);

        EventLogger.getInstance().log("editor.signal", null, "caution_edit_encrypted", inputDialog, qcmr);
        return inputDialog;
    }

    /**
     * Joins two string resources with a blank line into one info message.
     */
    public static AlertDialogFragment2 showAccessInfoDialog(FragmentActivity activity) {
        String message = activity.getString(StringResources.o9) + "\n\n" + activity.getString(StringResources.vq);
        return MessageDialog2.showInfo(activity, LayoutIds.i0, activity.getString(StringResources.yk), message);
    }

    /**
     * Explains scoped storage before a permission request. onDismess receives the tapped button,
     * and callers use it to start the real request. A tap on the "more about" link logs an event
     * and opens AboutActivity.
     */
    private static AlertDialogFragment2 showScopedStorageInfoDialog(final FragmentActivity activity, ResultCallback2 onDismess) {
        MessageDialog2 dlg = MessageDialog2.showDialog(activity, LayoutIds.z0,
                activity.getString(StringResources.Gn),
                activity.getString(StringResources.bb).replace("\n", "<br/>"),
                new String[]{activity.getString(StringResources.o0)},
                onDismess);
        dlg.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {
                QcmMaker.getUserStorage().logSystemEvent("more_about_managing_storage");
                AboutActivity.launch(activity);
            }

            @Override
            public void onLongClick(String link) {

            }
        });
        dlg.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The title is shrunk to 13sp once the dialog is shown, to fit this dialog's long
                // title.
                dlg.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        });
        dlg.setKeepScreenOn(true);
        dlg.setLockOrientation(true);
        return dlg;
    }

    /**
     * Same as showInfoDialog with no button listener.
     */
    public static final AlertDialogFragment2 showManageStorageDialog(FragmentActivity activity) {
        return showInfoDialog(activity, null);
    }

    /**
     * Creates a home-screen shortcut for the package behind a progress dialog. Nothing happens
     * when the package or its summary is missing.
     */
    private static void bookmarkPackage(final String key, final FragmentActivity act, final ImageLoader imageLoader, final View snackbarContainer, final QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null) return;
        final ProgressDialog pd = createProgressDialog(act);
        // The user cannot cancel the progress dialog. Its cancel listener, which stops the image
        // loader, runs only when the shortcut callback calls pd.cancel() below.
        pd.setCancelable(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                imageLoader.cancelLoading();
            }
        });
        AppLinkUtils.createShortcut(act, qPackage, imageLoader, new ResultCallback2<Boolean>() {
            @Override
            public void onComplete(Boolean created) {
                // pd.cancel() also fires the cancel listener above, so every shortcut result stops
                // any image loading that is still running.
                if (pd != null && pd.isShowing())
                    pd.cancel();
                AnalyticsLogger.getInstance(act).logDesktopShortcutAdded(key, qPackage, created);
                // On success, a snackbar offers an action that moves the task to the back. On
                // failure, a message dialog names the package title.
                if (created) {
                    Snackbar.make(snackbarContainer, StringResources.C6, Snackbar.LENGTH_LONG)
                            .setAction(StringResources.o2, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (act != null)
                                        act.moveTaskToBack(true);
                                }
                            }).show();
                } else {
                    String title = act.getString(StringResources.Ej);
                    String subtitle = act.getString(StringResources.N2, StringUtils.toDisplayText(qPackage.getSummary().getTitle()));
                    MessageDialog.create(act, LayoutIds.A0, title, subtitle, "", new String[]{act.getString(StringResources.V0)}, null);
                }
            }
        });

    }


    /**
     * Message dialog whose single listener receives every button tap. A null listener is passed
     * through unchanged.
     */
    public static final AlertDialogFragment2 showInfoDialog(FragmentActivity activity, AlertDialogFragment2.ButtonClickListener onDismiss) {
        return DialogUtils.createMessageDialogWithListener(activity, LayoutIds.B0, activity.getString(StringResources.Lj), activity.getString(StringResources.d8), onDismiss);
    }

    /**
     * Always offers the unlock retry option (showUnlock true). The lock type decides which dialog
     * appears, see openEditorOrUnlock.
     */
    public static InputDialog showUnlockDialog(final FragmentActivity activity, final QPackage qp, final ResultCallback2 callback) {

        return openEditorOrUnlock(activity, qp, callback, true);


    }


    /**
     * Returns the expiry given to putExpiring: null when the password is to be remembered, 5000 ms
     * otherwise. For example, an unticked "remember" box gives 5000L.
     */
    private static Long getDelayMillis(final QPackage qp, boolean rememberPassword) {
        return rememberPassword ? null : 5000L;
    }

    /**
     * Picks the unlock dialog from the package's keystore lock. If no QcmLock can be read, the
     * package is treated as password-encrypted and the encryption unlock dialog is used. Otherwise
     * KeystoreDialogs handles the lock. showUnlock is passed on as the retry flag.
     */
    public static InputDialog openEditorOrUnlock(final FragmentActivity activity, final QPackage qPackage, ResultCallback2 callback, boolean showUnlock) {

        final QcmLock lock = QcmLock.read(qPackage, false);

        if (lock == null)
            return createEncryptionUnlockDialog(activity, qPackage, callback, showUnlock);


        InputDialog unlockLockDialog = KeystoreDialogs.showUnlockDialog(activity, lock, qPackage, callback, showUnlock);

        return unlockLockDialog;


    }

    /**
     * Builds the confirmation shown before an export starts. exportPackage passes copyInWorkspace
     * as sdcardLocation, and pathInfo is the Pair (package, target path) built by
     * resolveExportPath. The dialog is given to the deferred promise returned by exportPackage,
     * and the value resolve returns is what resolveExportPath attaches its button listener to.
     */
    private static AlertDialogFragment2 createExportLocationDialog(final DeferredPromise deferredPromise, final boolean sdcardLocation, final FragmentActivity activity, Pair pathInfo) {

        AlertDialogFragment2 alert;
        if (sdcardLocation) {
            // In the workspace-copy case, the target path is shown as an HTML link with href
            // "browse", which LinkOpenListener handles. The plain-copy case shows the path as text
            // only.
            String pathMessage = AppLinkUtils.buildLinkHtmlForString(activity, (String) pathInfo.second, "browse");
            String message = activity.getString(StringResources.I4) + "\n\n" + activity.getString(StringResources.fe, pathMessage);
            message = message.replaceAll("\n", "<br/>");
            alert = MessageDialog2.showDialog(activity, LayoutIds.h1, activity.getString(StringResources.N0), message, new String[]{activity.getString(StringResources.M0), activity.getString(StringResources.s)}, null)
                    .setLineSpacing(1f, 1.1f)
                    .setLinkClickListener(new LinkOpenListener(activity, pathInfo));

        } else {
            String fileLocation = AppLinkUtils.getDisplayPathForString(activity, (String) pathInfo.second);
            alert = MessageDialog2.showDialog(activity, LayoutIds.U, activity.getString(StringResources.yn), String.format(activity.getString(StringResources.he), fileLocation), new String[]{activity.getString(StringResources.A), activity.getString(StringResources.s)}, null);

        }
        return (AlertDialogFragment2) deferredPromise.resolve(alert);
    }

    /**
     * Opens the permission unlock dialog with the default G6 message and the retry option enabled.
     */
    public static AlertDialogFragment2 showPasswordDialog(final FragmentActivity activity, final QPackage qPackage, final ResultCallback2 callback) {

        return showPermissionUnlockDialogRetrying(activity, qPackage, null, true, callback);
    }

    /**
     * Runs after a successful copy. deferredPick is the original package and qcmPackage is the new
     * copy. For a move into the workspace, the original should be gone afterwards. If it still
     * exists, the callback is deferred to MoveToWorkspaceCallback, and a dialog names the app that
     * owns the original.
     */
    private static void onPackageExported(boolean copyInWorkspace, QPackage deferredPick, final FragmentActivity activity, final ResultCallback2 callback, String generatedPath, QPackage qcmPackage) {

        if (copyInWorkspace) {

            // The original still exists after the copy, so the move did not remove it. This is
            // logged as a delete error, and the user is asked to deal with it in the owning app.
            if (Quasatro.resolveIoInterface(deferredPick.getUriString()).exists(deferredPick.getUriString())) {

                QcmMaker.getUserStorage().logDeleteFileError(deferredPick, null, activity, "move_to_workspace");

                Uri ownerUri = Uri.parse(deferredPick.getUriString());
                // The label defaults to the URI authority. It is replaced by the app label when a
                // package matching the URI is installed.
                String ownerPackageName = ownerUri.getAuthority();
                PackageInfo pi = AppLinkUtils.findPackageInfoForUri(activity, ownerUri);

                if (pi != null) {
                    ownerPackageName = activity.getPackageManager().getApplicationLabel(pi.applicationInfo).toString();
                }

                // The app name is wrapped in an "open_app" link. LaunchAppLinkListener uses the
                // found PackageInfo, or the fallback name, to open that app.
                String message = activity.getString(StringResources.ag, "<a href='" + "open_app" + "'>"
                        + ownerPackageName + "</a>");
                MessageDialog2.showDialog(activity, LayoutIds.B0, activity.getString(StringResources.co),
                        message, new String[]{activity.getString(StringResources.Hg),
                                activity.getString(StringResources.w)},
                        new MoveToWorkspaceCallback(activity, qcmPackage, callback))
                        .setForceStackButtons(true)
                        .setLineSpacing(1f, 1.1f).setMessageTextSize(activity.getResources().getDimension(DrawableIds.p))
                        .makeNonCancelable().setLinkClickListener(new LaunchAppLinkListener(activity, ownerPackageName, pi));

                // Returning here leaves the callback to MoveToWorkspaceCallback, so the caller is
                // not notified twice.
                return;
            }
            ToastUtils.makeToastFromResource(activity, StringResources.S9, Toast.LENGTH_LONG).show();
            QcmMaker.getUserStorage().logSafEvent("move_to_workspace");
            if (callback != null) {
                callback.onComplete(qcmPackage);
            }
        } else {
            // Plain copy, original kept: toast, analytics entry with the new path, then the copy
            // is passed to the callback.
            ToastUtils.makeToastFromResource(activity, StringResources.Z5, Toast.LENGTH_LONG).show();
            QcmMaker.getUserStorage().logSaveCopy(activity.getClass().getSimpleName(), deferredPick, generatedPath);
            if (callback != null) {
                callback.onComplete(qcmPackage);
            }
        }


    }

    /**
     * The returned ProgressDialog is already showing, so the caller only has to close it.
     */
    public static ProgressDialog createProgressDialog(final FragmentActivity act) {
        final ProgressDialog progress = new ProgressDialog(act);
        progress.setMessage(act.getString(StringResources.Tc));
        progress.show();
        return progress;
    }

    /**
     * Starts the copy to an already confirmed path and sends the resulting copy through
     * onPackageExported.
     */
    private static void exportToPath(FragmentActivity activity, QPackage qPackage, boolean copyInWorkspace, ResultCallback2 callback, String generatedPath) {
        runExportTask(activity, qPackage, generatedPath, copyInWorkspace,
                qcmPackage -> onPackageExported(copyInWorkspace, qPackage, activity, callback, generatedPath, (QPackage) qcmPackage));
    }

    /**
     * For a package opened from another app with write access: asks whether to edit it where it
     * is (the callback gets true) or to add a copy to the workspace (false). Cancelling answers
     * nothing.
     */
    public static MessageDialog2 askOpenInPlace(FragmentActivity activity, QPackage qPackage, final ResultCallback2<Boolean> callback) {
        return MessageDialog2.showDialog(activity, LayoutIds.z0, activity.getString(StringResources.open_in_place_title),
                activity.getString(StringResources.open_in_place_message),
                new String[]{activity.getString(StringResources.open_in_place_positive), activity.getString(StringResources.open_in_place_negative)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // which is unboxed, so the ResultCallback2 must not deliver null here.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            callback.onComplete(true);
                        else if (which == DialogInterface.BUTTON_NEGATIVE)
                            callback.onComplete(false);
                    }
                });
    }

    /**
     * Shows the summary's creation and update timestamps, each reformatted by AppUtils, under
     * their labels in one message.
     */
    public static MessageDialog2 showDatesDialog(FragmentActivity activity, QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        String message = activity.getString(StringResources.Go) + ":\n" + AppUtils.reformatDateTime(summary.getCreatedAt());
        message += "\n\n" + activity.getString(StringResources.Pq) + ":\n" + AppUtils.reformatDateTime(summary.getUpdatedAt());
        return MessageDialog2.showDialog(activity, LayoutIds.V, activity.getString(StringResources.fn),
                message, new String[]{activity.getString(StringResources.V0)}, null);
    }

    /**
     * Only ever ticks the checkbox. An unticked previous state leaves the new dialog's default as
     * it is.
     */
    private static void restoreCheckBox(boolean old, InputDialog unlockLockDialog, DialogInterface dialog) {
        if (old && unlockLockDialog.getCheckBox() != null)
            unlockLockDialog.getCheckBox().setChecked(true);
    }

    /**
     * Returns null without showing anything when there is no activity. The positive button opens
     * the default editor on the package and logs a question-edition event under name. Other
     * buttons do nothing.
     */
    public static MessageDialog2 showRemoveConfirm(final FragmentActivity context, final QPackage qPackage, final String name) {
        if (context == null) return null;
        return MessageDialog2.showDialog(context, LayoutIds.A0,
                context.getString(StringResources.Oj),
                context.getString(StringResources.c8),
                new String[]{context.getString(StringResources.T), context.getString(StringResources.a)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            QcmMaker.getInstance().newDefaultEditorRequest().setPackage(qPackage).start(context);
                            AnalyticsLogger.getInstance(context).logQuestionEdition(name, qPackage);
                        }

                    }
                });
    }

    /**
     * Retry for encryption unlock. It captures the old checkbox, then goes back through
     * showUnlockDialog, so the new dialog is chosen again by openEditorOrUnlock and may be a
     * keystore dialog if a lock can now be read.
     */
    private static void retryUnlock(ParcelableValueHolder holder, FragmentActivity activity, QPackage qRef, ResultCallback2 callback) {
        AlertDialogFragment2 old = holder.getIfInstanceOf(InputDialog.class);
        boolean changed = old.getCheckBox() != null && old.getCheckBox().isChecked();

        InputDialog unlockLockDialog = showUnlockDialog(activity, qRef, callback);
        unlockLockDialog.addShowListener(dialog -> restoreCheckBox(changed, unlockLockDialog, dialog));
    }

    /**
     * Asks for the storage access that action needs, and runs action only once access is obtained.
     * A SAF workspace opens the folder picker at the default folder tree, and action runs when a
     * URI comes back. Otherwise the scoped-storage explanation leads to a permission request with
     * request code 222, and action runs only when the result is true.
     */
    public static AlertDialogFragment2 requestStorageAccess(FragmentActivity activity, Runnable action) {
        final AlertDialogFragment2 dlg;

        if (QcmMaker.getWorkspace().requiresSaf()) {
            final Triplet defaultTree = WorkspaceStorage.resolveDefaultFolderTree(true);
            dlg = showStoragePermissionDialog(activity, uri -> runIfUriPresent(action, (Uri) uri), (Uri) defaultTree.first);
            // In the SAF case the default message is replaced and newlines become <br/>.
            // Cancelling is logged as "save_copy_access_missing_4", and action does not run.
            dlg.setMessage(activity.getString(StringResources.jg).replaceAll("\n", "<br/>"))
                    .addCancelListener(dialog -> logAccessMissingDismissed(dialog));
        } else {
            dlg = showDialogWithCallback(activity, 222, result -> runIfTrue(action, (Boolean) result));
            dlg.setTitle(activity.getString(StringResources.Ep));
            dlg.setMessage(activity.getString(StringResources.ig).replaceAll("\n", "<br/>"));

        }
        return dlg;
    }

    public static InputDialog showPermissionUnlockDialogRetrying(FragmentActivity activity, QPackage qPackage, String message, boolean showForcedUnlock, ResultCallback2 callback) {
        // A null message is replaced by the default G6 text before the dialog is built.
        return createPermissionUnlockDialog(activity, qPackage, message == null ? activity.getString(StringResources.G6) : message, showForcedUnlock, callback);
    }

    /**
     * Handles the result of the encryption unlock dialog. On success, the entered password is
     * cached as the user password, remembered unless a visible checkbox is unticked. A failure
     * while caching shows an error toast. The callback gets the result in every case.
     */
    private static void onEncryptionUnlocked(ParcelableValueHolder holder, QPackage qRef, FragmentActivity activity, ResultCallback2 callback, PackageResult result) {
        if ((Boolean) result.success) {
            boolean rememberPassword = true;


            AlertDialogFragment2 cd = (AlertDialogFragment2) holder.getValue();
            try {
                if (cd != null && cd.getCheckBox() != null && cd.getCheckBox().getVisibility() == View.VISIBLE) {
                    rememberPassword = cd.getCheckBox().isChecked();
                }

                QcmMaker.getInstance().getUserPasswordProvider().putExpiring(qRef, (String) result.value, rememberPassword, getDelayMillis(qRef, rememberPassword));
            } catch (Exception e) {

                e.printStackTrace();
                ToastUtils.makeToastFromResource(activity, StringResources.ze, Toast.LENGTH_SHORT).show();
            }
        }

        if (callback != null)
            callback.onComplete(result);
    }

    /**
     * Password entry dialog that sets a new owner password on a QcmFile. Other package types get a
     * PackageResult with success false. The dialog is shown here with the tag
     * "unlock_password_dialog" and then returned.
     */
    public static AlertDialogFragment2 showUnlockDialog(final FragmentActivity activity, final QPackage qPackage, final String message, String inputMessage, final ResultCallback2 callback) {

        AnalyticsLogger.getInstance(activity).logShowEditLock(qPackage);
        final ParcelableValueHolder holder = new ParcelableValueHolder();
        // As in createPermissionUnlockDialog, the holder lets the input callback read the checkbox
        // of the dialog that delivered the value.
        final AlertDialogFragment2 dialog = (AlertDialogFragment2) holder.setValue(InputDialog.create(
                LayoutIds.l0, message, inputMessage, null,
                activity.getString(StringResources.P2),
                new String[]{
                        activity.getString(StringResources.D0),
                        activity.getString(StringResources.s)
                },
                new ResultCallback2<String>() {

                    @Override
                    public void onComplete(String value) {
                        boolean qFormGood = false;
                        if (qPackage instanceof QcmFile) {
                            QcmMaker maker = QcmMaker.getInstance();
                            try {
                                String oldPassword = maker.getOwnerPasswordProvider().getPassword(qPackage);
                                // The current owner password comes from the provider cache first,
                                // then from the file's config. For example, an empty cached value
                                // with the config password "abc" gives "abc" as the old password.
                                oldPassword = StringUtils.isEmpty(oldPassword) ? ((QcmFile) qPackage).getConfig().getOwnerPassword() : oldPassword;

                                // Replaces the owner password, with 0 as the last argument. If
                                // this throws, qFormGood stays false and the new password is not
                                // cached.
                                Quasatro.setUpPermission(qPackage,
                                        oldPassword,
                                        value, 0);
                                AlertDialogFragment2 cd = (AlertDialogFragment2) holder.getValue();
                                boolean keep = true;
                                if (cd != null && cd.getCheckBox() != null && cd.getCheckBox().getVisibility() == View.VISIBLE) {
                                    keep = cd.getCheckBox().isChecked();
                                }

                                QcmMaker.getInstance().getOwnerPasswordProvider().putExpiring(qPackage, value, keep, getDelayMillis(qPackage, keep));
                                qFormGood = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // The caller gets the entered text together with the outcome. On a
                        // non-QcmFile or a failed change, success is false but value is still the
                        // typed text.
                        if (callback != null)
                            callback.onComplete(new PackageResult(value, qFormGood));

                    }
                }));

        dialog.setCheckboxVisible(QcmMaker.getWorkspaceMode() != QcmMaker.WorkspaceMode.DUAL);
        dialog.setCheckboxText(activity.getString(StringResources.ei));
        dialog.setAttachEnabled(true);
        // The input does not take focus, and the keyboard is not hidden when the dialog is shown.
        dialog.setInputFocusable(false);
        dialog.setHideKeyboardOnShow(false);

        dialog.showDialog(activity, "unlock_password_dialog", new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {

                final TextView inputView = dialog.getInputView();
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // The positive button starts disabled and the watcher enables it only while the
                // input is non-empty, so an empty password cannot be submitted. If the input view
                // is missing, the button stays disabled.
                if (positiveButton != null)
                    positiveButton.setEnabled(false);
                if (inputView != null && positiveButton != null) {

                    inputView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (positiveButton != null) {
                                positiveButton.setEnabled(s.length() > 0);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            }
        });


        return dialog;
    }

    /**
     * Builds a title-less Dialog with the RawIds.a theme and the given layout. It is used as the
     * dialog creator of the splash dialog.
     */
    private static Dialog createStyledDialog(FragmentActivity activity, Bundle args, int layoutId) {
        Dialog dialog = new Dialog(activity, RawIds.a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        return dialog;
    }

    /**
     * Deletes the package's file (and drops it from the index); a file that cannot be deleted
     * fails the task.
     */
    private static QcmFile deleteOrThrow(QcmFile file) throws IOException {
        if (!DataManager.getInstance().deletePackage(file))
            throw new IOException("Could not delete " + file.getUriString());
        return file;
    }

    /**
     * Asks before deleting a file. The positive button deletes it on DataManager's task executor
     * through deleteOrThrow. When the task is done, successful or not, a toast is shown and the
     * callback gets the task state. Any other button, or cancelling, answers 95.
     */
    public static AlertDialogFragment2 showDeleteConfirm(final FragmentActivity activity, final QcmFile deleteFile, final ResultCallback2 callback) {
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.K0,
                activity.getString(StringResources.sn) + "?",
                activity.getString(StringResources.L6) + "<br/><br/>" + activity.getString(StringResources.b7),
                new String[]{activity.getString(StringResources.t1), activity.getString(StringResources.w)},
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 d, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            DataManager.getTaskExecutor()
                                    .execute(BackgroundTask.create(() -> deleteOrThrow(deleteFile))).whenDone(new Task.Callback<Task>() {
                                        @Override
                                        public void onPromise(Task promise) {
                                            ToastUtils.makeToastFromResource(activity, StringResources.Ef, Toast.LENGTH_LONG).show();
                                            if (callback != null)
                                                callback.onComplete(promise.getState());
                                        }
                                    });
                        else if (callback != null)
                            callback.onComplete(95);
                    }
                });
        // The builder may return no dialog, so listeners are attached only when there is one, and
        // the method then returns null.
        if (dialog != null) {
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callback != null)
                        callback.onComplete(95);
                }
            }).setLinkClickListener(new LinkDialog.LinkClickListener() {
                @Override
                public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {
                    // Hrefs containing "build_tools" open a local info dialog whose title ends
                    // with "(compat-v3)". Any other href, including null, goes to the app's link
                    // handler.
                    if (href != null && href.contains("build_tools")) {
                        String title = activity.getString(StringResources.Yp) + " : (compat-v3)";
                        String message = activity.getString(StringResources.Zp);
                        MessageDialog2.showDialog(activity, LayoutIds.v0, title, message, new String[]{activity.getString(StringResources.V0)}, null);
                    } else {
                        QcmMaker.getLinkHandler().open(activity, href);
                    }
                }

                @Override
                public void onLongClick(String link) {

                }
            });
        }
        return dialog;
    }


    /**
     * Copies the animator's current integer into the bar. The animator is created with ofInt, so
     * the value is an Integer.
     */
    private static void updateProgress(ProgressBar progbar, ValueAnimator animation) {
        Integer animatedValue = (Integer) animation.getAnimatedValue();
        progbar.setProgress(animatedValue.intValue());
    }

    /**
     * Directory-backed files that are registered in DataManager get RenameDialog. Its failure and
     * success are forwarded to the RenameQuizDialog listener when one is given. Every other file
     * gets RenameQuizDialog directly.
     */
    public static AlertDialogFragment2 showFileDialog(FragmentActivity activity, QcmFile qFile, RenameQuizDialog.RenameListener renameListener) {
        if ((qFile.getSystem().getIoInterface() instanceof DirectoryFileIoInterface) && (DataManager.getInstance().isRegistered(qFile))) {
            RenameDialog.RenameListener qRenameListener = renameListener == null ? null : new RenameDialog.RenameListener() {
                @Override
                public void onFailure(Throwable e) {
                    renameListener.onError(e);
                }

                @Override
                public void onSuccess(QcmFile result) {
                    renameListener.onSuccess(result);
                }
            };

            return RenameDialog.create(activity, qFile, qRenameListener);
        }
        return RenameQuizDialog.newInstance(activity, qFile, renameListener);
    }

    /**
     * Stops the splash progress animation when the dialog closes early.
     */
    private static void cancelAnimation(ValueAnimator progressAnimation, DialogInterface dialog) {
        if (progressAnimation.isRunning())
            progressAnimation.cancel();
    }

    /**
     * Storage permission dialog with no callback and no start folder.
     */
    public static AlertDialogFragment2 showDefaultDialog(FragmentActivity activity) {
        return showDialog(activity, null);
    }

    /**
     * Closes the splash dialog once its future has settled, but never before defaultMin
     * milliseconds since it was shown. For example, with defaultMin 1500 and a future done after
     * 400 ms, the dismiss is posted 1100 ms later. If the timeout has already closed the dialog,
     * nothing happens.
     */
    private static void dismissAfterMinimum(AlertDialogFragment2 dialog, long start, Long defaultMin, Handler handler, Promise.PromiseResult result) {

        if (dialog.isDialogShowing()) {
            long delta = System.currentTimeMillis() - start;
            if (defaultMin == null || delta >= defaultMin)
                dialog.dismiss();
            else
                handler.postDelayed(() -> dialog.dismiss(), defaultMin - delta);
        }
    }

    /**
     * Storage permission dialog whose picker opens at the default location.
     */
    public static AlertDialogFragment2 showDialog(FragmentActivity activity, ResultCallback2 result) {
        return showStoragePermissionDialog(activity, result, null);
    }

    /**
     * Runs when the splash dialog is shown. Without a timeout, the bar is scaled to 10000 ms. The
     * bar animates from a quarter to full over the total time; for example, a timeout of 8000
     * animates from 2000 to 8000 over 8 s.
     */
    private static void onSplashShown(Long timeout, AlertDialogFragment2 dialog, Handler handler, Callable future, Long defaultMin, DialogInterface di) {
        int totalTime = (timeout != null ? timeout.intValue() : 10000);
        ProgressBar progbar = (ProgressBar) dialog.findViewSafely(StringIds.E3);
        if (progbar != null) {
            progbar.setMax(totalTime);
            final ValueAnimator progressAnimation = ValueAnimator.ofInt(totalTime / 4, totalTime).setDuration(totalTime);
            progressAnimation.addUpdateListener(animation -> updateProgress(progbar, animation));
            progressAnimation.start();
            dialog.addDismissListener(dlg -> cancelAnimation(progressAnimation, dlg));
        }
        final long start = System.currentTimeMillis();
        // The timeout closes the dialog even if the future has not settled yet.
        if (timeout != null) {
            handler.postDelayed(() -> dialog.dismiss(), timeout.longValue());
        }

        Promise updaterFuture = null;
        try {
            // The future comes from the caller's Callable. If the call throws or yields null, the
            // engine future from QcmMaker is used instead. The dialog then closes when that
            // promise finishes, whether it succeeds or fails.
            updaterFuture = (Promise) future.call();
        } catch (Exception ignored) {
            // falls back to the engine future below
        } finally {
            if (updaterFuture == null) {
                updaterFuture = QcmMaker.getEngineFuture();
            }
        }
        updaterFuture.onFinally(result -> dismissAfterMinimum(dialog, start, defaultMin, handler, result));
    }

    /**
     * Explains the need for storage access and lets the user pick a folder tree. On an OK result,
     * the tree URI is persisted, normalized by the workspace and passed to callback. The dialog
     * then closes. Cancelling the picker only shows a toast and leaves the dialog open.
     */
    public static AlertDialogFragment2 showStoragePermissionDialog(final FragmentActivity activity, final ResultCallback2 callback, final Uri initialUri) {

        // The wording differs for SAF workspaces (cb) and for the file-permission model (bb).
        String message = QcmMaker.getWorkspace().requiresSaf() ? activity.getString(StringResources.cb) : activity.getString(StringResources.bb);
        message = message.replace("\n", "<br/>");

        final MessageDialog2 dlg = MessageDialog2.showDialog(activity, LayoutIds.z0,
                activity.getString(StringResources.po),
                message,
                new String[]{activity.getString(StringResources.J)},
                null);
        dlg.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {

                // "more_about" logs an event and opens AboutActivity. Hrefs starting with
                // "settings" open the workspace permissions page of the settings screen.
                if (Objects.equals(href, "more_about")) {
                    QcmMaker.getUserStorage().logSystemEvent("more_about_managing_storage");
                    AboutActivity.launch(activity);
                } else if (href.startsWith("settings")) {
                    SettingActivity.openSettingsPath(activity, "settings:///workspace/permissions");
                }

            }

            @Override
            public void onLongClick(String link) {

            }
        });
        dlg.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {

                dlg.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                final Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                // The positive button's click listener is replaced, so a tap launches the folder
                // picker with request code 24 instead of the button's usual handling. This is set
                // when the dialog is shown, once the button is available.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri initialUri2 = initialUri;
                        // The picker starts at the given URI. Otherwise it starts at the workspace
                        // default, or as a last resort at the primary external storage root.
                        if (initialUri2 == null) {
                            initialUri2 = WorkspaceStorage.getDefaultUri();
                            if (initialUri2 == null) {

                                initialUri2 = DocumentsContract.buildDocumentUri(
                                        "com.android.externalstorage.documents", "primary:");
                            }

                        }
                        FileAccess.launchTreePicker(dlg, 24, initialUri2);
                    }

                });
            }
        });

        dlg.addActivityResultListener(new AlertDialogFragment2.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = resultData.getData();
                    int flags = resultData.getFlags();
                    // The grant flags returned by the picker are persisted first, so the tree
                    // stays accessible after a restart. It is then normalized before the callback
                    // sees it.
                    FileAccess.persistUri(activity, treeUri, flags);

                    WorkspaceStorage qcmStorage = QcmMaker.getWorkspace();
                    treeUri = qcmStorage.normalizeWorkspaceUri(treeUri);

                    if (callback != null) {
                        callback.onComplete(treeUri);
                    }
                    dlg.dismiss();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    ToastUtils.makeToastFromResource(activity, StringResources.P3, Toast.LENGTH_SHORT).show();

                } else {
                    ToastUtils.makeToastFromResource(activity, StringResources.ze, Toast.LENGTH_SHORT).show();

                }

            }
        });
        dlg.setKeepScreenOn(true);
        dlg.setLockOrientation(true);
        return dlg;
    }

    /**
     * Passes the exported copy to the callback, if there is one.
     */
    private static void notifyExported(ResultCallback2 callback, QPackage qPackage) {
        if (callback != null) {
            callback.onComplete(qPackage);
        }
    }

    /**
     * Explains why notifications are wanted, with three buttons. Positive requests
     * POST_NOTIFICATIONS. Negative opens a caution dialog with a "don't ask again" choice. Neutral
     * answers false. Every tap is logged with its button value, and a cancel is logged as 4.
     */
    public static AlertDialogFragment2 requestNotificationPermission(final FragmentActivity activity, final ResultCallback2 callback) {
        final AnalyticsLogger logger = QcmMaker.getUserStorage();
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.F,
                activity.getString(StringResources.ol),
                activity.getString(StringResources.xa),
                new String[]{activity.getString(StringResources.Z), activity.getString(StringResources.O0), activity.getString(StringResources.x0)},
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 clickedDialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // When no rationale should be shown, the system request is skipped. A
                            // second dialog instead offers to open the app's details page in
                            // system settings, where the permission can be switched on. In this
                            // case the callback is not called.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS")) {
                                DialogUtils.buildMessageDialog(activity, LayoutIds.y0,
                                        activity.getString(StringResources.rk),
                                        activity.getString(StringResources.b9),
                                        new String[]{activity.getString(StringResources.s0)},
                                        (settingsDialog, button) -> {
                                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                                Intent intent = new Intent();
                                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                                intent.addCategory("android.intent.category.DEFAULT");
                                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                activity.startActivity(intent);
                                                Toast.makeText(activity, activity.getString(StringResources.z9), Toast.LENGTH_LONG).show();
                                            }
                                        }).setForceStackButtons(true);
                            } else {
                                try {
                                // Request code 123. The boolean result is logged, for example
                                // "notification_perm_grant_true", and passed on as is.
                                FileAccess.requestPermissions(activity, 123, new String[]{"android.permission.POST_NOTIFICATIONS"},
                                        granted -> {
                                            // The permission counts as granted when the request
                                            // answers true.
                                            boolean isGranted = granted;
                                            logger.logSystemEvent("notification_perm_grant_" + isGranted);
                                            if (callback != null) {
                                                callback.onComplete(isGranted);
                                            }
                                        });
                                } catch (RuntimeException error) {
                                            logger.logSystemEvent("notification_perm_grant_4");
                                            ToastUtils.makeToastFromResource(activity, StringResources.Ep, Toast.LENGTH_SHORT).show();
                                            if (callback != null) {
                                                callback.onComplete(Boolean.FALSE);
                                            }
                                }
                            }
                        } else {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // Inside the caution dialog, positive marks
                                // "request_notification_permission" as hidden and answers false.
                                // Any other button calls this listener again as if positive had
                                // been tapped, which restarts the request path. Cancelling answers
                                // false.
                                showRetryDialog(activity).addButtonClickListener((retryDialog, button) -> {
                                    logger.logSystemEvent("notification_perm_caution_" + button);
                                    if (button == DialogInterface.BUTTON_POSITIVE) {
                                        DialogUtils.setDialogHidden("request_notification_permission", true);
                                        if (callback != null) {
                                            callback.onComplete(Boolean.FALSE);
                                        }
                                    } else {
                                        onClick(clickedDialog, DialogInterface.BUTTON_POSITIVE);
                                    }
                                }).addCancelListener(cancelled -> {
                                    if (callback != null) {
                                        callback.onComplete(Boolean.FALSE);
                                    }
                                    logger.logSystemEvent("notification_perm_caution_4");
                                });
                            } else if (callback != null) {
                                callback.onComplete(Boolean.FALSE);
                            }
                        }
                        // Logged after the chosen path has run, for every button including the
                        // recursive positive call above.
                        logger.logSystemEvent("notification_perm_" + which);
                    }
                }).setForceStackButtons(true).setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DrawableIds.p));
        dialog.addCancelListener(cancelled -> logger.logSystemEvent("notification_perm_4"));
        return dialog;
    }

    /**
     * Prints the error and shows a failure dialog naming the package title. The export callback is
     * not called on failure.
     */
    private static void onExportFailed(FragmentActivity activity, QPackage qPackage, Throwable error) {
        error.printStackTrace();
        MessageDialog2.showInfo(activity, LayoutIds.b0, activity.getString(StringResources.Bp),
                String.format(activity.getString(StringResources.D7), qPackage.getSummary().getTitle()));
    }

    /**
     * Same as the three-argument form, without a result callback.
     */
    public static AlertDialogFragment2 showFileAccessRequest(Fragment fragment, int requestCode) {
        return showFileAccessRequest(fragment, requestCode, null);
    }

    /**
     * Runs when the copy task finishes, successful or not. It closes the progress dialog and ends
     * the ProgressHelper state begun in runExportTask.
     */
    private static void onExportFinished(ProgressDialog dialog, FragmentActivity activity, Task task) {
        dialog.cancel();
        if (activity != null) {
            ProgressHelper.end(activity);
        }
    }

    /**
     * Shows the scoped-storage explanation. Whatever button the user taps, it then asks for
     * storage permission through the fragment with the given request code.
     */
    public static AlertDialogFragment2 showFileAccessRequest(final Fragment fragment, final int requestCode, final ResultCallback2 callback) {
        return showScopedStorageInfoDialog(fragment.getActivity(), new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                FileAccess.requestStoragePermission(fragment, requestCode, callback);
            }
        });
    }

    /**
     * Runs after the user picks a document in onAccessChoice. It checks whether the picked
     * document is the package's own source. A match copies straight away. Otherwise a confirmation
     * dialog is shown, and ConfirmClickListener decides whether copyFileRunnable runs.
     */
    private static void onCopyTargetPicked(AlertDialogFragment2 accessDialog, WorkspaceStorage.UriAlternatives alternatives, final FragmentActivity activity, final ResultCallback2 onCopied, final String fileName, ParcelableValueHolder confirmBoxHolder, int which, Triplet uriRes) {
        if (accessDialog != null && accessDialog.isDialogShowing()) {
            accessDialog.dismiss();
        }
        Uri sourceUri = alternatives.getSourceUri();
        String sourceId = DocumentsContract.getDocumentId(sourceUri);
        String pickedId = DocumentsContract.getDocumentId((Uri) uriRes.first);
        // Opaque document ids cannot be compared, so each side is identified by display name plus
        // size. For example, "quiz.qcm" and 2048 give "quiz.qcm2048" for both, which counts as the
        // same file.
        if (UriUtils.hasOpaqueDocumentId(sourceUri)) {
            // compare by display name and size when the document ids can not be compared
            ContentResolver contentResolver = activity.getContentResolver();
            Cursor cursor = contentResolver.query(sourceUri, new String[]{"_display_name", "_size"}, null, null, null);
            // When a query returns no row, that side keeps its document id.
            if (cursor.moveToFirst()) {
                sourceId = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
            Cursor pickedCursor = contentResolver.query((Uri) uriRes.first, new String[]{"_display_name", "_size"}, null, null, null);
            if (pickedCursor.moveToFirst()) {
                pickedId = pickedCursor.getString(0) + pickedCursor.getString(1);
            }
            pickedCursor.close();
        }
        boolean samePick = Objects.equals(sourceId, pickedId);
        Runnable copyFileRunnable = new CopyToWorkspaceRunnable(onCopied, uriRes);
        if (samePick) {
            copyFileRunnable.run();
            ToastUtils.makeToastFromResource(activity, StringResources.g3, Toast.LENGTH_SHORT).show();
        } else {
            String message = activity.getString(StringResources.ug)
                    + " " + activity.getString(StringResources.ff, fileName);
            message += "\n\n";
            message += activity.getString(StringResources.Uq);

            DialogUtils.buildMessageDialog(activity, LayoutIds.e1, activity.getString(StringResources.co), message,
                    new String[]{activity.getString(StringResources.J1), activity.getString(StringResources.A)},
                    new ConfirmClickListener(confirmBoxHolder, accessDialog, which, copyFileRunnable));
        }
    }

    /**
     * Scoped-storage explanation followed by a permission request, with no result callback.
     */
    public static AlertDialogFragment2 showSimpleDialog(FragmentActivity activity, int requestCode) {
        return showDialogWithCallback(activity, requestCode, null);
    }

    /**
     * Handles the write-access dialog's buttons. Positive lets the user pick the package's file
     * again, starting from its shareable URI, so the app gains access to it. Negative only shows a
     * toast. Neutral asks the workspace for storage permission, and PersistedUriCallback receives
     * the result.
     */
    private static void onAccessChoice(final FragmentActivity activity, final QPackage qpackage, final Uri initialUri, final WorkspaceStorage.UriAlternatives alternatives, final ResultCallback2 callback, ParcelableValueHolder confirmBoxHolder, AlertDialogFragment2 dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            Uri uri = AppLinkUtils.getShareableUri(activity, qpackage);

            final String fileName = AppLinkUtils.getFileNameForUri(activity, initialUri);
            // The toast naming the file is queued before the picker opens. Below Android 12 it is
            // deferred until this activity is active again, so it appears after the picker
            // returns.
            showSavedLocation(activity, fileName);
            DialogUtils.pickDocumentOfTypes(activity,
                    uriRes -> onCopyTargetPicked(dialog, alternatives, activity, callback, fileName, confirmBoxHolder, which, (Triplet) uriRes),
                    uri, "application/octet-stream");

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            Toast.makeText(activity, StringResources.jf, Toast.LENGTH_SHORT).show();

        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            QcmMaker.getWorkspace().requestStoragePermission(activity, new PersistedUriCallback(callback, alternatives, qpackage));
        }
    }

    /**
     * Activity-based form of showFileAccessRequest. Any button of the explanation leads to the
     * storage permission request.
     */
    public static AlertDialogFragment2 showDialogWithCallback(final FragmentActivity activity, final int requestCode, final ResultCallback2 callback) {
        return showScopedStorageInfoDialog(activity, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                FileAccess.requestStoragePermission(activity, requestCode, callback);
            }
        });
    }

    /**
     * Reopens the file access dialog only when the storage dialog produced a URI. A null result
     * ends the flow silently.
     */
    private static void onWorkspaceGranted(FragmentActivity activity, QcmFile file, FileEditorDialog.FileEditorListener listener, Uri grantRes) {
        if (grantRes != null)
            showFileAccessDialog(activity, file, listener);
    }

    /**
     * Warns before sharing packages with no author defined. Returns false, and logs 5, when no
     * dialog comes back; the callback is then never called. Returns true as soon as a dialog is
     * shown.
     */
    public static boolean confirmShareWithoutAuthor(final FragmentActivity activity, final ResultCallback2 cb, QPackage... qPackages) {
        final AnalyticsLogger tracker = AnalyticsLogger.getInstance(activity);
        // In SINGLE mode, the message depends on how many packages are shared: z5 for more than
        // one, y5 otherwise. Other modes always use k5.
        String message = (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) ? ((qPackages != null && qPackages.length > 1) ? activity.getString(StringResources.z5) : activity.getString(StringResources.y5)) :
                activity.getString(StringResources.k5);
        final CheckBoxDialog dialog = DialogUtils.showCheckableDialogFor(false, "share_no_author_defined_caution",
                new int[]{-1}, activity, LayoutIds.A0, activity.getString(StringResources.co),
                message,
                activity.getString(StringResources.X6),
                new String[]{activity.getString(StringResources.A), activity.getString(StringResources.V)},
                new ResultCallback2<Integer>() {

                    @Override
                    public void onComplete(Integer result) {
                        tracker.logConnectedEvent(activity.getClass().getSimpleName(), "share_no_author", result);
                        // Any answer other than positive starts onboarding at the author-profile
                        // step. Unlike confirmBuildWithoutAuthor, the callback receives every
                        // button value.
                        if (result != DialogInterface.BUTTON_POSITIVE)
                            OnboardingManager.getInstance().start(activity, "home", "edit_author_profile", true);
                        if (cb != null)
                            cb.onComplete(result);
                    }
                });

        if (dialog != null) {

            dialog.setShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dlg) {
                    dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            });
            // Cancelling is logged and reported to the callback as 4.
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    tracker.logConnectedEvent(activity.getClass().getSimpleName(), "share_no_author", 4);
                    if (cb != null)
                        cb.onComplete(4);
                }
            });

            return true;
        } else {
            tracker.logConnectedEvent(activity.getClass().getSimpleName(), "share_no_author", 5);
            return false;
        }
    }

    /**
     * Logs a workspace move or a saved copy, with the copy's URI, and then passes the copy to the
     * callback.
     */
    private static void onCopyCompleted(boolean copyInWorkspace, FragmentActivity activity, QPackage qPackage, ResultCallback2 callback, QPackage result) {
        if (copyInWorkspace) {
            QcmMaker.getUserStorage().logSafEvent("move_to_workspace");
        } else {
            QcmMaker.getUserStorage().logSaveCopy(activity.getClass().getSimpleName(), qPackage, result.getUriString());
        }
        if (callback != null)
            callback.onComplete(result);
    }

    /**
     * Summarizes a licence status. For an active licence with nothing used yet, the message shows
     * the remaining amount. For an active licence in use, it shows used against limit, for example
     * 3 of 10. For an inactive licence, it shows only the used amount. Premium status picks the y0
     * icon layout instead of z0.
     */
    public static AlertDialogFragment2 showResultDialog(final FragmentActivity activity, LicenceStatus.Summary status, AlertDialogFragment2.ButtonClickListener listener) {
        String message;
        String title;
        if (status.isActive()) {
            if (status.getUsed() == 0) {
                title = activity.getString(StringResources.Uk);
                message = activity.getString(StringResources.we, status.getRemaining()) + "\n\n" + activity.getString(StringResources.ye);
            } else {
                title = activity.getString(StringResources.Tk);
                message = activity.getString(StringResources.xe, status.getUsed(), status.getLimit()) + "\n\n" + activity.getString(StringResources.ye);
            }

        } else {
            title = activity.getString(StringResources.Vk);
            message = activity.getString(StringResources.ve, status.getUsed());
        }
        return DialogUtils.createMessageDialogWithListener(activity, status.isPremium() ? LayoutIds.y0 : LayoutIds.z0, title,
                message,
                listener);
    }

    /**
     * Shows the splash dialog with the tag "splash_screen_dialog". The given promise is wrapped in
     * a Callable. If the promise is null, the Callable yields null and onSplashShown falls back to
     * the engine future.
     */
    public static AlertDialogFragment2 showSplashDialog(FragmentActivity activity, final Long defaultMin, final Long timeoutValue, final Promise engineFuture) {
        AlertDialogFragment2 dialog = buildSimpleDialog2(defaultMin, timeoutValue, () -> engineFuture);
        dialog.show(activity.getSupportFragmentManager(), "splash_screen_dialog");
        return dialog;
    }

    /**
     * Runs after the permission unlock dialog. A failed unlock returns without calling the
     * callback. On success, permission protection is removed with the entered password, and the
     * callback gets the same result.
     */
    private static void disablePermissionProtection(final QPackage qPackage, final ResultCallback2 callback, final boolean faultToCaller, final FragmentActivity activity, final String message, final PackageResult passofRef) {
        if (!(Boolean) passofRef.success) return;
        try {
            Quasatro.disablePermissionProtection(qPackage, (String) passofRef.value);
            if (callback != null)
                callback.onComplete(passofRef);
        } catch (UnsupportedEncodingException e) {

            // When the password cannot be encoded, faultToCaller reopens the unlock dialog through
            // buildEditorWithCallback. Otherwise the callback still receives the original
            // successful result.
            if (faultToCaller) {
                buildEditorWithCallback(activity, qPackage, message, true, callback);
            } else if (callback != null)
                callback.onComplete(passofRef);

            e.printStackTrace();

        }
    }

    /**
     * Read-only explanation with no extra callback.
     */
    public static AlertDialogFragment2 openReadOnlyDialog(final FragmentActivity activity, EditorSession.State observable, EditorSession.Binder binder, final boolean faultToCaller) {
        return showReadOnlyFileDialog(activity, observable, binder, faultToCaller, null);
    }

    private static void logApkDialogDismissed(DialogInterface dialog) {
        QcmMaker.getUserStorage().logSafEvent("get_apk_storage_unlocked_4");
    }

    /**
     * Dialog shown when the user asks to edit a read only file
     */
    public static AlertDialogFragment2 showReadOnlyFileDialog(final FragmentActivity activity, EditorSession.State observable, EditorSession.Binder binder, final boolean faultToCaller, ResultCallback2 callback) {

        // The file comes from the editor binder when there is one, otherwise from the session
        // state's target. A target that is not a QcmFile shows nothing and returns null.
        QcmFile qFile;
        if (binder != null) {
            qFile = binder.getQcmFile();
        } else {
            QPackage target = observable.target;
            if (!(target instanceof QcmFile)) {
                return null;
            }
            qFile = (QcmFile) target;
        }
        String message;
        String title = null;

        // Default buttons: positive F0, which runs retryRunnable, and negative w. The third slot
        // stays null, so no neutral button is shown.
        String[] buttonNames = new String[]{activity.getString(StringResources.F0)
                , activity.getString(StringResources.w), null};


        final Runnable retryRunnable = new EditCopyTask(activity, qFile, binder, faultToCaller);

        AlertDialogFragment2.ButtonClickListener listener = new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    retryRunnable.run();
                }
            }
        };
        Float buttonTextSize = null;

        // A file located read-only on the IO file system keeps the default buttons and only gets
        // its own title and message.
        if ((QcmFileUtils.isLocatedReadOnlyIOFile(qFile))) {
            title = activity.getString(StringResources.Pi);
            message = activity.getString(StringResources.q4);
        } else {
            Uri uri = Uri.parse(qFile.getUriString());
            // The workspace may know a document URI for this file. If so, that URI replaces the
            // parsed one for the checks and the link below.
            WorkspaceStorage.UriAlternatives alternatives = QcmMaker.getWorkspace().resolveUris(uri);
            if (alternatives.getDocumentUri() != null) {
                uri = alternatives.getDocumentUri();
            }


            // SAF workspace with a content URI: the user must regrant access through the file
            // picker, so the positive button's behaviour is replaced below.
            if (QcmMaker.getWorkspace().requiresSaf() && UriUtils.isContentUri(uri)) {

                title = activity.getString(StringResources.Ep);
                message = activity.getString(StringResources.b5);
                message += "<br/><br/>" + activity.getString(StringResources.B8);
                if (QcmMaker.getWorkspace().hasWorkspaceUri() && !QcmMaker.getWorkspace().requiresSaf()) {
                    message += "\n\n" + activity.getString(StringResources.Cc, activity.getString(StringResources.Bc));
                    buttonNames = new String[]{activity.getString(StringResources.Z0), null, activity.getString(StringResources.F0)};
                } else {
                    buttonNames = new String[]{activity.getString(StringResources.Z0), null, null};
                }

                // With storage permission granted and either unscoped storage or full file access,
                // a missing persisted grant adds the D3 note and an n0 button. With full file
                // access but no storage permission, only the C3 note is added. Otherwise the B3
                // note is added and the last button slot becomes U.
                if (FileAccess.hasStoragePermission(activity) && (!FileAccess.isScopedStorage() || FileAccess.isExternalStorageManager())) {
                    if (!FileAccess.hasPersistedAccess(activity)) {
                        // A final period is swapped for " ;" before the note is appended. For
                        // example, "Access is needed." becomes "Access is needed ; " followed by
                        // the D3 text.
                        message = message.replaceAll("\\.$", " ;") + " " + activity.getString(StringResources.D3);
                        buttonNames = buttonNames.length <= 1 ? new String[]{activity.getString(StringResources.Z0), activity.getString(StringResources.n0)
                                , null} : new String[]{activity.getString(StringResources.Z0), activity.getString(StringResources.n0)
                                , activity.getString(StringResources.U)};
                    }
                } else if (FileAccess.isExternalStorageManager()) {
                    message = message.replaceAll("\\.$", " ;") + " " + activity.getString(StringResources.C3);
                } else {
                    message = message + " " + activity.getString(StringResources.B3);
                    buttonNames[buttonNames.length - 1] = activity.getString(StringResources.U);
                }

                String uriLink = AppLinkUtils.getDisplayPathForUri(activity, uri);

                // The location is shown as an "open_file_picker" link. A tap on it acts like the
                // positive button, see the link listener below.
                uriLink = "<a href='" + "open_file_picker" + "'>" + uriLink + "</a>";
                message += "\n\n" + activity.getString(StringResources.vp, uriLink);
                buttonTextSize = activity.getResources().getDimension(DrawableIds.n);

                Uri finalUri1 = uri;
                final ParcelableValueHolder holder = new ParcelableValueHolder();
                // FilePickerClickListener replaces the default listener. The holder gives the
                // listener a reference to itself, and it falls back to retryRunnable when needed.
                listener = (AlertDialogFragment2.ButtonClickListener) holder.setValue(new FilePickerClickListener(activity, qFile, finalUri1, binder, faultToCaller, holder, retryRunnable, alternatives));

            } else {
                // Content not behind SAF, or a non-content URI: the a5 message plus the Cc hint
                // filled with Dc, and the default F0 and w buttons.
                title = activity.getString(StringResources.Oi);
                message = activity.getString(StringResources.a5);
                message += "\n\n" + activity.getString(StringResources.Cc, activity.getString(StringResources.Dc));
            }
        }
        // Every branch builds its message with "\n", and the dialog renders HTML, so the breaks
        // are converted once here.
        message = message.replace("\n", "<br/>");
        // listener is reassigned above, so it is not effectively final. This final copy lets the
        // link listener call the same button handler.
        final AlertDialogFragment2.ButtonClickListener listener1 = listener;
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(activity, LayoutIds.B0, title, message, buttonNames, listener)
                .setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
                .setMessageTextSize(activity.getResources().getDimension(DrawableIds.r))
                .setButtonTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
                .setForceStackButtons(true)
                .setLinkClickListener(new LinkDialog.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {
                        // Hrefs starting with "settings" open that settings path.
                        // "open_file_picker" replays a positive tap with no dialog argument.
                        // "get_storage_unlocked" opens the download dialog. Every href, handled or
                        // not, is logged as "RO_file_" plus the href.
                        if (href.startsWith("settings")) {
                            ToastUtils.makeToastFromResource(activity, StringResources.Tc, Toast.LENGTH_LONG).show();
                            SettingActivity.openSettingsPath(activity, href);

                        } else if (Objects.equals("open_file_picker", href)) {
                            listener1.onClick(null, DialogInterface.BUTTON_POSITIVE);
                        } else if (Objects.equals("get_storage_unlocked", href)) {
                            showDownloadApkDialog(activity);
                        }
                        QcmMaker.getUserStorage().logSafEvent("RO_file_" + href);

                    }

                    @Override
                    public void onLongClick(String link) {

                    }
                });

        return dialog;

    }

    /**
     * Runs the action and logs success only when the storage dialog returned a URI. A null URI
     * does nothing.
     */
    private static void runIfUriPresent(Runnable action, Uri uri) {
        if (uri != null) {
            action.run();
            QcmMaker.getUserStorage().logSafEvent("save_copy_access_missing_1");
        }
    }

    /**
     * Picks the first free name for the exported copy. If "Quiz.qcm" is already indexed, it tries
     * "Quiz(1).qcm", then "Quiz(2).qcm", and so on. Only the file index is consulted, by exact path
     * string. The SAF workspace builds a URI string, while the other mode builds an absolute path
     * under the "imports" directory.
     */
    private static void resolveExportPath(FragmentActivity activity, QPackage qPackage, Provider provider, ResultCallback2 callback) {
        DataManager fileIndex = DataManager.getInstance();
        WorkspaceStorage workspace = QcmMaker.getWorkspace();
        String title = qPackage.getSummary().getTitle();
        String path;
        if (workspace.requiresSaf()) {
            path = workspace.buildChildUri(title + ".qcm").toString();
            int index = 1;
            // The first free name is found by counting up from 1 until the index has no document
            // at that exact string.
            while (fileIndex.hasDocument(path)) {
                path = workspace.buildChildUri(title + "(" + index + ").qcm").toString();
                index++;
            }
        } else {
            DirectoryRef importDir = AppDirectories.getDirectory(activity, "imports");
            path = importDir.child(title + ".qcm").getAbsolutePath();
            int index = 1;
            while (fileIndex.hasDocument(path)) {
                path = importDir.child(title + "(" + index + ").qcm").getAbsolutePath();
                index++;
            }
        }
        // With a provider, the confirmation dialog it returns controls the export. The chosen path
        // reaches callback only on a positive tap, so any other answer drops the export. Without a
        // provider, or when it returns no dialog, the path is delivered at once.
        if (provider != null) {
            AlertDialogFragment2 dialog = (AlertDialogFragment2) provider.get(Pair.create(qPackage, path));
            if (dialog != null) {
                String finalPath = path;
                dialog.addButtonClickListener((clickedDialog, which) -> onPathConfirmed(callback, finalPath, clickedDialog, which));
                return;
            }
        }
        callback.onComplete(path);
    }

    /**
     * Logs that the user dismissed the SAF access request shown for a missing save-copy
     * permission.
     */
    private static void logAccessMissingDismissed(DialogInterface dialog) {
        QcmMaker.getUserStorage().logSafEvent("save_copy_access_missing_4");
    }

    /**
     * Below Android 12 (S), the toast is deferred through ActivityLauncher until this activity
     * class is active again. From S on it is shown at once.
     */
    static void showSavedLocation(FragmentActivity activity, String fileName) {
        String message = activity.getString(StringResources.pe, fileName);
        Runnable runnable = () -> showLongToast(activity, message);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ActivityLauncher.runWhenActivityReady(activity.getApplication(), activity.getClass(), runnable, ActivityLauncher.LAUNCH_FLAG_SECONDARY, 0);
        } else {
            runnable.run();
        }
    }

    /**
     * Runs the action only when the permission request answered true.
     */
    private static void runIfTrue(Runnable action, Boolean result) {
        if (result) {
            action.run();
        }
    }

    /**
     * Delivers the confirmed path only for the positive button. Negative, neutral and any other
     * value end the export without a callback.
     */
    private static void onPathConfirmed(ResultCallback2 callback, String path, AlertDialogFragment2 dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null) {
            callback.onComplete(path);
        }
    }

    /**
     * Shows message as a long toast through ToastUtils.
     */
    private static void showLongToast(FragmentActivity activity, String message) {
        ToastUtils.makeToast(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the splash dialog without showing it. A null future falls back to the engine future.
     * The Handler is bound to the main looper so the delayed dismiss calls run on the UI thread.
     * setCancelable(false) means only the timeout or the settled future can close it.
     */
    public static AlertDialogFragment2 buildSimpleDialog2(Long defaultMin, Long timeout, Callable future) {
        // QcmMaker::getEngineFuture is used as the Callable itself, so the engine future is
        // fetched only when the dialog is shown.
        Callable engineFuture = future == null ? QcmMaker::getEngineFuture : future;
        AlertDialogFragment2 dialog = new AlertDialogFragment2();
        // The dialog creator builds the styled title-less Dialog, so the splash has no title bar.
        dialog.setDialogCreator((activity, args, layoutId) -> createStyledDialog(activity, args, layoutId));
        Handler handler = new Handler(Looper.getMainLooper());
        dialog.setCancelable(false);
        dialog.setContentLayout(ContentLayouts.t);
        // All timing starts when the dialog is shown, not when it is built. The progress bar, the
        // timeout and the minimum display time are measured from that moment.
        dialog.addShowListener(di -> onSplashShown(timeout, dialog, handler, engineFuture, defaultMin, di));
        return dialog;
    }

    /**
     * Copies the package to path behind a progress dialog the user cannot cancel.
     * ProgressHelper.begin here is matched by ProgressHelper.end in onExportFinished. On success,
     * callback gets the copy. An error shows a failure dialog and skips the callback.
     */
    private static void runExportTask(FragmentActivity activity, QPackage qPackage, String path, boolean copyInWorkspace, ResultCallback2 callback) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(StringResources.Gf));
        dialog.setCancelable(false);
        dialog.show();
        ProgressHelper.begin(activity);
        DataManager.getPackageCopier().copy(qPackage, path, copyInWorkspace)
                .onSuccess(result -> notifyExported(callback, (QPackage) result))
                .onError(error -> onExportFailed(activity, qPackage, error))
                .whenDone(task -> onExportFinished(dialog, activity, (Task) task));
    }

    /**
     * Asks to keep read and write access to the package's URI. On positive, it takes a persistable
     * read-and-write permission. The callback gets true, or false when taking the permission
     * throws. Other buttons leave the callback uncalled.
     */
    public static AlertDialogFragment2 showPersistAccessDialog(final FragmentActivity activity, final QPackage qPackage, final ResultCallback2 callback) {
        String message = activity.getString(StringResources.s9);
        return DialogUtils.buildMessageDialog(activity, LayoutIds.j1, activity.getString(StringResources.g), message,
                new String[]{activity.getString(StringResources.i1), activity.getString(StringResources.s)},
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            boolean granted = true;
                            try {
                                // takePersistableUriPermission only works for URIs granted with
                                // persistable flags. Any exception is turned into an error toast
                                // and a false result.
                                activity.getContentResolver().takePersistableUriPermission(Uri.parse(qPackage.getUriString()),
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                ToastUtils.makeToastFromResource(activity, StringResources.g3, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                ToastUtils.makeToastFromResource(activity, StringResources.ze, Toast.LENGTH_LONG).show();
                                granted = false;
                            }
                            if (callback != null) {
                                callback.onComplete(granted);
                            }
                        }
                    }
                }).setLineSpacing(1f, 1.1f).setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {

            }

            @Override
            public void onLongClick(String link) {

            }
        });
    }

    /**
     * Explains that write access is missing and offers three ways forward, handled by
     * onAccessChoice. Positive Z0 re-picks the file. With full file access there is a neutral n0
     * button; otherwise there is a negative a button.
     */
    public static AlertDialogFragment2 showWriteAccessDialog(final FragmentActivity activity, final QPackage qPackage, final ResultCallback2 callback) {
        final WorkspaceStorage.UriAlternatives alternatives = QcmMaker.getWorkspace().resolveUris(Uri.parse(qPackage.getUriString()));
        final ParcelableValueHolder holder = new ParcelableValueHolder();
        String[] buttonNames = {activity.getString(StringResources.Z0), null, null};
        if (FileAccess.isExternalStorageManager()) {
            buttonNames[2] = activity.getString(StringResources.n0);
        } else {
            buttonNames[1] = activity.getString(StringResources.a);
        }
        Uri uri = Uri.parse(qPackage.getUriString());
        // The link and the picker start from the workspace tree URI when one is known, otherwise
        // from the package's own URI.
        final Uri targetUri = alternatives.hasTreeUri() ? alternatives.getTreeUri() : uri;
        String uriLink = AppLinkUtils.buildLinkHtmlForUri(activity, targetUri, "open_file_picker");
        String message = activity.getString(StringResources.s9) + " " + activity.getString(StringResources.z4) + "<br/><br/>" + activity.getString(StringResources.C8);
        // Newlines inside the vp text become spaces, so the link sentence stays on one line. Later
        // newlines are still converted to <br/>.
        message = message + " " + activity.getString(StringResources.vp, uriLink).replace("\n", " ");
        return DialogUtils.buildMessageDialog(activity, LayoutIds.j1, activity.getString(StringResources.g), message.replaceAll("\n", "<br/>"), buttonNames,
                (AlertDialogFragment2.ButtonClickListener) holder.setValue((AlertDialogFragment2.ButtonClickListener) (dialog, which) ->
                        onAccessChoice(activity, qPackage, targetUri, alternatives, callback, holder, dialog, which)))
                .setForceStackButtons(true)
                .setMessageTextSize(activity.getResources().getDimension(DrawableIds.r))
                .setLinkClickListener(new LinkDialog.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {

                    }

                    @Override
                    public void onLongClick(String link) {

                    }
                });
    }

    /**
     * Info dialog built from the wo title and the J3 message.
     */
    public static MessageDialog2 showContactDialog(FragmentActivity activity) {
        return MessageDialog2.showInfo(activity, LayoutIds.n0, activity.getString(StringResources.wo), activity.getString(StringResources.J3));
    }

    /**
     * Loading is switched off first. Then a package with at least one contributor shows the
     * contributor dialog, one with an author shows the author dialog, and any other package shows
     * the contact dialog.
     */
    public static void showAuthorOrContributor(FragmentActivity activity, ImageLoader imageLoader, QPackage qcmPackage) {
        imageLoader.setLoading(false);
        QSummary summary = qcmPackage.getSummary();
        if (summary.getContributorCount() > 0) {
            ContributorDialog.show(activity, imageLoader, qcmPackage);
        } else if (summary.getAuthor() != null) {
            AuthorDialog.show(activity, imageLoader, qcmPackage);
        } else
            showContactDialog(activity);
    }

    /**
     * Warns before building with no author defined. Only the positive button reaches the callback.
     * Any other answer starts author-profile onboarding. Cancelling is only logged, as 4. Returns
     * false, and logs 5, when no dialog comes back.
     */
    public static boolean confirmBuildWithoutAuthor(final FragmentActivity activity, final ResultCallback2 cb) {
        final AnalyticsLogger tracker = AnalyticsLogger.getInstance(activity);
        AlertDialogFragment2 dialog = DialogUtils.showCheckableDialog(false, "build_no_author_defined_caution",
                activity, LayoutIds.A0, activity.getString(StringResources.co),
                activity.getString(StringResources.a4),
                activity.getString(StringResources.X6),
                new String[]{activity.getString(StringResources.A), activity.getString(StringResources.V)},
                new ResultCallback2<Integer>() {

                    @Override
                    public void onComplete(Integer result) {
                        tracker.logConnectedEvent(activity.getClass().getSimpleName(), "build_no_author", result);
                        if (result != DialogInterface.BUTTON_POSITIVE)
                            OnboardingManager.getInstance().start(activity, "home", "edit_author_profile", true);
                        else if (cb != null)
                            cb.onComplete(result);
                    }
                });

        if (dialog != null) {
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    tracker.logConnectedEvent(activity.getClass().getSimpleName(), "build_no_author", 4);
                }
            });
            return true;
        } else {
            tracker.logConnectedEvent(activity.getClass().getSimpleName(), "build_no_author", 5);
            return false;
        }
    }

    public static AlertDialogFragment2 showCustomDialogDefault(FragmentActivity activity, String... data) {
        return showCustomDialog(activity, data, null);
    }

    /**
     * data is positional: [0] icon name, [1] title, [2] message, [3..5] positive, negative and
     * neutral labels, [6..8] links opened by those buttons. Missing entries become null, so a
     * two-element array gives only an icon and a title.
     */
    public static AlertDialogFragment2 showCustomDialog(final FragmentActivity activity, String[] data, AlertDialogFragment2.ButtonClickListener listener) {
        String iconName = data != null && data.length > 0 ? data[0] : null;
        Object icon = iconName;
        String title = data != null && data.length > 1 ? data[1] : null;
        String message = data != null && data.length > 2 ? data[2] : null;
        String positiveButton = data != null && data.length > 3 ? data[3] : null;
        String negativeButton = data != null && data.length > 4 ? data[4] : null;
        String neutralButton = data != null && data.length > 5 ? data[5] : null;
        final String positiveUri = data != null && data.length > 6 ? data[6] : null;
        final String negativeUri = data != null && data.length > 7 ? data[7] : null;
        final String neutralUri = data != null && data.length > 8 ? data[8] : null;
        // An icon name such as "R.drawable.logo", or "com.app.R.drawable.logo", is resolved to a
        // resource id. If the lookup returns 0, or the name has another form, the string is passed
        // to the builder unchanged.
        if (icon != null && iconName.matches("(.+\\.)?R.drawable\\..+")) {
            int rid = AppLinkUtils.getResourceId(activity, iconName);
            if (rid != 0) {
                icon = rid;
            }
        }

        return DialogUtils.buildMessageDialog(activity,
                icon,
                title,
                message,
                new String[]{positiveButton, negativeButton,
                        neutralButton}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        // Only a non-empty link for the tapped button is opened through the link
                        // handler. The caller's listener still runs afterwards for every button.
                        if (which == DialogInterface.BUTTON_POSITIVE
                                && !TextUtils.isEmpty(positiveUri)) {
                            QcmMaker.getLinkHandler().open(activity, positiveUri);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE
                                && !TextUtils.isEmpty(negativeUri)) {
                            QcmMaker.getLinkHandler().open(activity, negativeUri);
                        } else if (which == DialogInterface.BUTTON_NEUTRAL
                                && !TextUtils.isEmpty(neutralUri)) {
                            QcmMaker.getLinkHandler().open(activity, neutralUri);
                        }
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                }).setCanceledOnTouchOutside(false);
    }


    /**
     * Author dialog with no positive-button action.
     */
    public static MessageDialog2 showAuthorDialog(FragmentActivity activity) {
        return showAuthorDialogWithAction(activity, null);
    }

    /**
     * Single-button dialog. The action, if given, runs only when the positive button is tapped.
     */
    public static MessageDialog2 showAuthorDialogWithAction(final FragmentActivity activity, final Runnable action) {
        return MessageDialog2.showDialog(activity, LayoutIds.A0, activity.getString(StringResources.Kj),
                activity.getString(StringResources.B7),
                new String[]{activity.getString(StringResources.V0)}, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {

                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            if (action != null)
                                action.run();
                        }
                    }
                });


    }

    /**
     * In SINGLE mode without full file access, a SAF workspace that is not yet reachable first
     * asks for storage; the dialog is reopened only once a URI is granted. Outside that case,
     * directory-backed files are saved as a new .qcm file and others get the copy dialog.
     */
    public static AlertDialogFragment2 showFileAccessDialog(final FragmentActivity activity, final QcmFile picker, final FileEditorDialog.FileEditorListener listener) {

        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE && !FileAccess.isExternalStorageManager()) {
            WorkspaceStorage qcmStorage = QcmMaker.getWorkspace();
            if (!qcmStorage.canAccessWorkspace() && qcmStorage.requiresSaf()) {

                // The storage dialog's text is replaced by the f4 and k4 explanation, and a
                // granted URI brings the user back here through onWorkspaceGranted.
                AlertDialogFragment2 dlg = showDialog(activity, grantRes -> onWorkspaceGranted(activity, picker, listener, (Uri) grantRes));
                dlg.setMessage(activity.getString(StringResources.f4) + " " + activity.getString(StringResources.k4));
                return dlg;
            } else
                return NewQcmDialog.newInstance(activity, picker, listener);

        }
        if ((picker.getSystem().getIoInterface() instanceof DirectoryFileIoInterface)) {
            return NewQcmDialog.newInstance(activity, picker, listener);
        }
        return CopyDialog.create(activity, picker, listener);
    }

    /**
     * The returned promise is resolved with the location dialog as soon as it is built, not when
     * the copy ends. The copy itself starts only after a positive tap on that dialog, and its
     * result goes to onCopy.
     */
    static Promise exportPackage(final FragmentActivity activity, final QPackage qcmPackage, final boolean copyInWorkspace, final ResultCallback2 onCopy) {
        DeferredPromise deferredPromise = new DeferredPromise();

        resolveExportPath(activity, qcmPackage, new Provider<Pair, AlertDialogFragment2>() {
            @Override
            public AlertDialogFragment2 get(Pair model) {
                return createExportLocationDialog(deferredPromise, copyInWorkspace, activity, model);
            }
        }, new ResultCallback2<String>() {
            @Override
            public void onComplete(String value) {
                exportToPath(activity, qcmPackage, copyInWorkspace, onCopy, value);
            }
        });
        return deferredPromise;
    }

    /**
     * Same as exportPackage, but logs the move or the saved copy before onCopy receives the new
     * package.
     */
    public static Promise exportWithCallback(final FragmentActivity activity, final QPackage qcmPackage, final boolean copyInWorkspace, final ResultCallback2 onCopy) {
        return exportPackage(activity, qcmPackage, copyInWorkspace, new ResultCallback2<QPackage>() {
            @Override
            public void onComplete(QPackage result) {
                onCopyCompleted(copyInWorkspace, activity, qcmPackage, onCopy, result);
            }
        });


    }

    /**
     * SINGLE workspace mode uses the file picker dialog. Every other mode asks for a file name.
     */
    public static PackageActionDialog createPicker(FragmentActivity activity, PackageActionDialog.PackageActionListener listener) {
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) {
            return FilePickerDialog.newInstance(activity, listener);
        }
        return FileNameDialog.create(activity, listener);
    }

    /**
     * Returns silently when the activity, the package or its summary is missing. Otherwise it asks
     * for confirmation naming the package title, and a positive answer creates the shortcut
     * through bookmarkPackage. key is passed on to analytics.
     */
    public static void confirmSaveAndNotify(final String key, final FragmentActivity activity, final ImageLoader imageLoader, final View snackbarContainer, final QPackage qPackage) {
        if (activity == null || qPackage == null || qPackage.getSummary() == null) return;
        AlertDialogFragment.newInstance(activity, LayoutIds.f0, activity.getString(StringResources.H),
                activity.getString(StringResources.f6, StringUtils.toDisplayText(qPackage.getSummary().getTitle())), new String[]{activity.getString(StringResources.A), activity.getString(StringResources.s)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if (result == DialogInterface.BUTTON_POSITIVE)
                            bookmarkPackage(key, activity, imageLoader, snackbarContainer, qPackage);
                    }
                });
    }

    /**
     * Unregistered projects get the project dialog. Its boolean outcome is wrapped into a
     * DeleteResult, with an OperationCanceledException as the failure cause when deletion did
     * not happen.
     */
    public static AlertDialogFragment2 showCopyDialog(final FragmentActivity activity, final QcmFile file, final ResultCallback2 callback) {
        if (!DataManager.getInstance().isRegistered(file) && file instanceof QProject) {
            final QProject qProject = (QProject) file;
            return ProjectDeleteDialog.newInstance(activity, qProject,
                    callback != null ? new ResultListener<Boolean>() {
                        @Override
                        public void onResult(Boolean deleted) {
                            final DeleteResult.Builder builder = new DeleteResult.Builder();
                            if (deleted) {
                                builder.addSuccess(file);
                            } else {
                                builder.addFailure(file, new OperationCanceledException("Unable to delete the target qcmFile: " + file.getUriString()));
                            }
                            callback.onComplete(builder.build());
                        }
                    } : null);
        }
        // Registered files, and files that are not projects, use the generic package delete
        // dialog.
        return PackageDeleteDialog.ofPackage(activity, file, callback);
    }

    private static AlertDialogFragment2 showRetryDialog(FragmentActivity activity) {
        // The empty result lambda is deliberate. requestNotificationPermission adds the button and
        // cancel listeners that act on this dialog.
        CheckBoxDialog dlg = CheckBoxDialog.showCheckDialogWithCallback(activity,
                LayoutIds.G,
                activity.getString(StringResources.co),
                activity.getString(StringResources.L4),
                activity.getString(StringResources.x3),
                new String[]{activity.getString(StringResources.Q0), activity.getString(StringResources.o0)},
                result -> {
                    // the result is handled by the button listeners added by the caller
                });
        dlg.configureToggles(activity.getString(StringResources.x3), -1);
        return dlg;
    }

    /**
     * Unlock dialog whose successful result removes permission protection from the package, see
     * disablePermissionProtection.
     */
    public static InputDialog buildEditorWithCallback(final FragmentActivity activity, final QPackage qPackage, final String message, final boolean faultToCaller, final ResultCallback2 callback) {

        return createPermissionUnlockDialog(activity, qPackage, message, faultToCaller,
                passofRef -> disablePermissionProtection(qPackage, callback, faultToCaller, activity, message, (PackageResult) passofRef));

    }

    public static AlertDialogFragment2 showDownloadApkDialog(FragmentActivity activity) {

        String title = activity.getString(StringResources.Jn);
        String message = activity.getString(StringResources.Oe);
        // The single button shows a toast, downloads or browses to an APK link built from the
        // app's package name, and logs the request. The message link opens a web page in
        // WebViewActivity. Closing the dialog is logged as "get_apk_storage_unlocked_4".
        final AlertDialogFragment2 dlg = DialogUtils.buildMessageDialog(activity, LayoutIds.r1, title,
                message,
                new String[]{activity.getString(StringResources.Q)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {


                        ToastUtils.makeToastFromResource(activity, StringResources.Z6, Toast.LENGTH_LONG).show();
                        Uri href = Uri.parse("https://files.example/latest-apks/" + activity.getPackageName() + "-storage-unlocked.apk");
                        DownloadToOpenActivity.downloadOrBrowse(activity, href);
                        QcmMaker.getUserStorage().logSafEvent("get_apk_storage_unlocked");
                    }
                }).setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, LinkDialog.LinkType linkType, String href) {
                ToastUtils.makeToastFromResource(activity, StringResources.Tc, Toast.LENGTH_LONG).show();

                WebViewActivity.openUrl(activity, "https://notifications.google.com/g/vib/NOTIFICATION_TOKEN_PLACEHOLDER");
            }

            @Override
            public void onLongClick(String link) {

            }
        })
                .setForceStackButtons(true)
                .setMessageTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        dlg.addDismissListener(dialog -> logApkDialogDismissed(dialog));
        return dlg;
    }

    /**
     * Offers to remove the quiz's compatibility patch (qcmdialogs.CompatibilityDialog.showFix):
     * the callback gets 255 once it is removed and the file saved, else the button or 0.
     */
    public static AlertDialogFragment2 showFixCompatibilityDialog(FragmentActivity activity, QcmFile file, ResultCallback2 callback) {
        return qcmdialogs.CompatibilityDialog.showFix(activity, file, callback);
    }

    /**
     * Adds a copy of the package to the workspace, the original kept (the location dialog of
     * exportPackage). The callback gets Triplet(uri of the copy, the copy, the original).
     */
    public static Promise importToWorkspace(final FragmentActivity activity, final QPackage qPackage, final ResultCallback2<Triplet> callback) {
        return exportPackage(activity, qPackage, false, new ResultCallback2<QPackage>() {
            @Override
            public void onComplete(QPackage copy) {
                // A null copy, or no callback, ends the import without notifying anyone.
                if (callback != null && copy != null)
                    callback.onComplete(new Triplet<>(copy.getUriString(), copy, qPackage));
            }
        });
    }
}
