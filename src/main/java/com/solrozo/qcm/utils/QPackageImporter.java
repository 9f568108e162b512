/*
 * Imports a QPackage into the workspace through a chain of checks and dialogs, each stage calling
 * the next from a callback. importPackage runs certificate checks, then createAndVerify builds a
 * one-off importer holding the activity, callback and source, and verifyPermissions asks for a
 * password or an unlock when needed. importWithPassword settles a title clash with a rename
 * dialog, importWithHooks lets EventBus listeners delay the import, importIfCompatible may insert
 * a compatibility dialog, and startImport runs the import behind a progress dialog. Because later
 * stages read the instance fields, they must be set before verifyPermissions starts.
 */
package com.solrozo.qcm.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialogs2.MessageDialog2;
import app.dialogs2.QcmDialogs;
import app.dialogs2.RenamePackageDialog;
import app.io2.DeferredPromise;
import licence.LicenceMode;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import data.DataManager;

import promise.Promise;
import callbacks.ResultCallback2;

import toolkit.ProgressHelper;
import utils.ResourceUtils;
import utils.StringUtils;

import events.EventBus;
import links.LinkDialog;

import results.PackageResult;

import java.util.Arrays;

import tasks.Task;

public class QPackageImporter {
    /**
     * Activity used for every dialog and string lookup; completion callbacks check isFinishing
     * before touching the UI.
     */
    FragmentActivity context;
    /**
     * Receives the imported QProject on success; null is allowed and checked before the call.
     */
    ResultCallback2 callback;
    /**
     * Holds importPackage's source argument (createAndVerify receives it under the name
     * packageName) and is sent to analytics as the import source.
     */
    String source;
    /**
     * Event name dispatched by importWithHooks. It is public, static and not final, so other code
     * can replace it for every importer.
     */
    public static String importEvent = "import_to_editor";

    /**
     * Instances are created only through createAndVerify, so each import gets its own fields.
     */
    private QPackageImporter() {
    }

    /**
     * The compatibility dialog appears only in DUAL workspace mode for packages flagged
     * "compat_bt_3_and_lower". That dialog starts the import itself, hence the early return.
     */
    private void importIfCompatible(final QPackage qPackage, final String packageName, final String password, final int mode) {
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            if (CompatibilityUtils.hasCompatibilityFlag(qPackage, "compat_bt_3_and_lower")) {
                showCompatDialog(qPackage, packageName, password, mode);
                return;
            }
        }

        startImport(qPackage, packageName, password, mode);
    }

    /**
     * If a workspace entry already has the package title, the user picks a new name, which is
     * sanitized before use. Otherwise packageName stays null, and startImport treats that as an
     * import under the original title.
     */
    private void importWithPassword(final QPackage qPackage, final String password, final int mode) {
        String title = qPackage.getSummary().getTitle();
        if (DataManager.getWorkspace().exists(title)) {
            RenamePackageDialog.newInstance(context, qPackage, new RenamePackageDialog.NameListener() {
                @Override
                public void onNameChosen(String newName) {
                    importWithHooks(qPackage, ResourceUtils.sanitize(newName), password, mode);
                }
            });
        } else {
            importWithHooks(qPackage, null, password, mode);
        }
    }

    /**
     * The Task is returned so showCompatDialog can attach notifyImported to it. The progress
     * dialog and ProgressHelper.begin opened here are closed in the whenDone callback below.
     */
    private Task startImport(final QPackage p, final String packageName, final String password, final int mode) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(StringResources.message_importing));
        dialog.setCancelable(false);
        dialog.show();
        ProgressHelper.begin(context);

        return (Task) DataManager.getInstance().importQPackage(p, packageName, password, mode).thenOn(new Task.TaskCallback<QProject>() {
            @Override
            public void onPromise(@NonNull QProject pResult) {
                // Analytics is logged before the activity check, so it is recorded even if the
                // activity is finishing. The last argument is true when no rename took place.
                AnalyticsLogger.getInstance(context).logProjectImport(source, p, StringUtils.isEmpty(packageName));
                final Activity activity = context;
                if (activity != null && !activity.isFinishing()) {

                    // Subject and level are synced and the callback is called only while the
                    // activity is still alive.
                    QcmMaker.getInstance().syncSubjectAndLevel(p);
                    if (callback != null)
                        callback.onComplete(pResult);
                }
            }
        }).onError(new Task.TaskCallback<Throwable>() {
            @Override
            public void onPromise(@NonNull Throwable pResult) {
                final Activity activity = context;
                if (activity != null && !activity.isFinishing())
                    MessageDialog2.showInfo(context,
                            LayoutIds.import_failed,
                            context.getString(StringResources.title_import_failed),
                            String.format(context.getString(StringResources.message_import_failed), p.getSummary().getTitle()));

            }
        }).whenDone(new Task.TaskCallback<Task>() {
            // whenDone runs after success or failure. The progress dialog and ProgressHelper are
            // closed only if the activity has not begun finishing.
            @Override
            public void onPromise(@NonNull Task pResult) {
                final Activity activity = context;
                if (activity != null && !activity.isFinishing()) {
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                    if (context != null)
                        ProgressHelper.end(context);
                }
            }
        });
    }

    /**
     * Copies the listener, activity and source into a fresh importer and starts the chain with the
     * permission check.
     */
    private static void createAndVerify(ResultCallback2 listener, FragmentActivity context, String packageName, QPackage qPackage, QcmCertificateChecks.CertCheckState checkState) {
        final QPackageImporter from = new QPackageImporter();
        from.callback = listener;
        from.context = context;
        from.source = packageName;
        from.verifyPermissions(qPackage);
    }

    /**
     * If dispatch returns true the import continues at once. Otherwise it waits on the deferred
     * promise, and if no listener ever resolves it the import never starts.
     */
    private void importWithHooks(final QPackage qPackage, final String packageName, final String password, final int mode) {
        final DeferredPromise deferred = new DeferredPromise();
        // When a listener holds the import back, it resumes once the deferred promise resolves.
        if (EventBus.getInstance().dispatch(importEvent, deferred, qPackage, packageName, password, mode))
            importIfCompatible(qPackage, packageName, password, mode);
        else
            deferred.thenOn(new Promise.PromiseCallback<Void>() {
                @Override
                public void onPromise(Void pResult) {
                    importIfCompatible(qPackage, packageName, password, mode);

                }
            });
    }

    /**
     * A null Task is ignored. On success the project is recorded in the preferences hub under the
     * given licence sub-state.
     */
    private void notifyImported(final Task promise, final int subState) {
        if (promise == null)
            return;

        promise.thenOn(new Task.TaskCallback<QProject>() {
            @Override
            public void onPromise(@NonNull QProject pResult) {
                QcmMaker.getPreferencesHub().recordProject(subState, pResult);
            }
        });
    }

    private void showCompatDialog(final QPackage qPackage, final String packageName, final String password, final int mode) {
        DialogUtils.buildMessageDialog(context,
                LayoutIds.compatibility,
                context.getString(StringResources.title_compatibility),
                context.getString(StringResources.message_compatibility)
                        + "<br/><br/>"
                        + context.getString(StringResources.message_compatibility_hint)
                , new String[]{context.getString(StringResources.action_compat_positive), context.getString(StringResources.action_compat_negative)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. Both buttons start the import;
                        // only the LicenceMode recorded afterwards differs (COMPAT_POSITIVE or
                        // COMPAT_NEGATIVE).
                        final boolean openProp = which == -1;
                        final Task promise = startImport(qPackage, packageName, password, mode);
                        notifyImported(promise, openProp ? LicenceMode.COMPAT_POSITIVE : LicenceMode.COMPAT_NEGATIVE);
                    }
                }).setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String linkText, LinkDialog.LinkType linkType, String href) {
                // Links whose href contains "build_tools" open a dialog titled with the package's
                // build tools version, for example "<label> : (30)". Any other link, including a
                // null href, goes to the app's link handler.
                if (href != null && href.contains("build_tools")) {

                    StringBuilder builder = new StringBuilder();
                    builder.append(context.getString(StringResources.label_build_tools_version))
                            .append(" : (").append(qPackage.getSummary().getConfig().getBuildToolsVersion()).append(")");

                    final String titleString = builder.toString();
                    final String msgString = context.getString(StringResources.message_build_tools);
                    MessageDialog2.showDialog(context, LayoutIds.build_tools, titleString, msgString, new String[]{context.getString(StringResources.action_ok)}, null);
                } else {
                    QcmMaker.getLinkHandler().open(context, href);
                }
            }

            @Override
            public void onLongClick(String linkText) {

            }
        });
    }

    /**
     * Pressing OK runs verifyPermissions again, so the user is asked for the password or unlock
     * again rather than the import being dropped.
     */
    private void showErrorDialog(final FragmentActivity context, final QPackage qPackage) {
        MessageDialog2.showDialog(context,
                LayoutIds.access_denied,
                context.getString(StringResources.title_access_denied),
                context.getString(StringResources.message_access_denied),
                new String[]{context.getString(StringResources.action_ok)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        verifyPermissions(qPackage);
                    }
                });
    }

    /**
     * Chooses the import mode code: 3 when the user lacks permission 63 and gives a password, 2
     * when the package's encryption protection is not open and the user unlocks it, and 0 with no
     * password when neither applies.
     */
    private void verifyPermissions(final QPackage qPackage) {
        if (!qPackage.getSummary().isUserHasPermission(63)) {
            QcmDialogs.showPasswordDialog(context,
                    qPackage, new ResultCallback2<PackageResult>() {
                        @Override
                        public void onComplete(PackageResult result) {
                            // success is cast to Boolean. A false value, or an exception thrown
                            // synchronously by importWithPassword, shows the access-denied dialog.
                            if ((Boolean) result.success) {
                                try {
                                    importWithPassword(qPackage, (String) result.password, 3);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    showErrorDialog(context, qPackage);
                                }
                            } else {
                                showErrorDialog(context, qPackage);
                            }
                        }
                    });
        } else if (!Quasatro.isEncryptionProtectionOpened(qPackage)) {
            QcmDialogs.showUnlockDialog(context, qPackage, new ResultCallback2<PackageResult>() {
                @Override
                public void onComplete(PackageResult result) {
                    if ((Boolean) result.success) {
                        try {
                            importWithPassword(qPackage, (String) result.password, 2);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            showErrorDialog(context, qPackage);
                        }
                    } else {
                        showErrorDialog(context, qPackage);
                    }
                }
            });
        } else {
            importWithPassword(qPackage, null, 0);
        }
    }

    /**
     * Public entry point. The importer chain starts only from the certificate-check callback; the
     * check state it passes is forwarded to createAndVerify.
     */
    public static final void importPackage(final String source, final FragmentActivity context, final QPackage p, final ResultCallback2<QProject> listener) {
        QcmCertificateChecks.checkAndFix(context, QcmMaker.OpenMode.IMPORT, p, certificateChecks -> createAndVerify(listener, context, source, p, (QcmCertificateChecks.CertCheckState) certificateChecks));
    }
}
