/*
 * Editor hooks that gate opening a package and report load failures. In single-workspace mode,
 * onBeforeStart runs a certificate check for the front FragmentActivity. It then either continues
 * right away, running the previewer follow-up, or holds the start until the check's callback
 * proceeds. A ParcelableValueHolder flag tells whether that callback came before or after
 * onBeforeStart returned. onError maps restricted-access and security failures to read-only or
 * unlock dialogs and shows a toast for anything else.
 */
package com.solrozo.qcm.engines;

import results.PackageResult;

import res.StringRes;

import com.quasatro.core.interfaces.Callback;

import app.dialog.AlertDialogFragment2;

import app.io2.ParcelableValueHolder;

import android.content.ContextWrapper;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.EditorHooks;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.PackageHost;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.utils.QcmCertificateChecks;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;

import app.resources3.StringResources;

import app.dialogs2.QcmDialogs;

import tasks.ActivityTasks;

class PackageOpenListener implements EditorHooks.Listener {
    final QcmMaker.EnsureEngineStartedProcess process;

    PackageOpenListener(QcmMaker.EnsureEngineStartedProcess process) {
        this.process = process;
    }

    /**
     * Unlock dialog callback that saves the session only when the result value is Boolean TRUE.
     * Any exception, including one from save, is logged and shown as a failure toast.
     */
    private static void saveAfterConfirm(EditorHooks.Session session, FragmentActivity activity, PackageResult result) {
        try {
            if ((Boolean) result.value) {
                session.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.makeToastFromResource(activity, StringRes.OPERATION_FAILED, Toast.LENGTH_LONG).show();
        }
    }

    private static void runIfReady(ParcelableValueHolder retries, EditorHooks.Request request, FragmentActivity host, Runnable a, QcmCertificateChecks.CertCheckState st) {
        // The flag reads false if this callback runs synchronously inside checkAndFix, before
        // onBeforeStart sets it. It reads true once onBeforeStart has returned true and is
        // waiting.
        boolean retried = retries.getIfAssignableOr(Boolean.class, Boolean.FALSE);
        retries.setValue(Boolean.TRUE);

        // Only a late callback proceeds, and only when the check is incomplete or reports status
        // 3. The synchronous case is left to onBeforeStart's own return value.
        if (retried && (!st.isComplete() || st.getStatus() == 3)) {
            request.proceed();

            // The previewer follow-up runs here only when the target is the project viewer and the
            // host is the previewer.
            if ((request.session().targetClass() == ProjectViewerActivity.class) && (host instanceof PreviewerActivity)) {
                a.run();
            }
        }
    }

    /**
     * Does nothing unless the host is a PreviewerActivity.
     */
    private void openPreviewerContent(FragmentActivity host, EditorHooks.Session session, QPackage qPackage) {
        if (host instanceof PreviewerActivity) {
            String uri = session.uriString();
            Uri parsed = uri != null ? Uri.parse(uri) : null;

            // Logs content URIs that DocumentsContract does not recognise as document URIs. A null
            // URI skips the log but is still recorded below.
            if (uri != null && uri.startsWith("content://") && !DocumentsContract.isDocumentUri(host, parsed)) {
                QcmMaker.getUserStorage().logPackageAction(qPackage, "edit_content_provided", "previewer");
            }

            PackageHost.recordContentUri(uri);

            // For a project-viewer target, a URI inside the workspace just closes the previewer.
            // Otherwise a redirect task waits for the target's ON_PAUSE.
            if (session.targetClass() == ProjectViewerActivity.class) {
                if (QcmMaker.getWorkspace().isInsideWorkspace(parsed)) {
                    host.finish();
                } else {
                    ActivityTasks.schedule(process.maker, session.targetClass(),
                            new ProjectViewerRedirect(this, host),
                            ActivityTasks.ON_PAUSE);
                }
            }
        }
    }

    @Override
    public boolean onBeforeStart(EditorHooks.Request request) {
        EditorHooks.Session session = request.session();

        // Outside single-workspace mode, or when no FragmentActivity is found, the start is never
        // held.
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) {
            FragmentActivity flatActivity = process.maker.getActivityOfType(FragmentActivity.class);

            if (flatActivity != null) {
                final QPackage qPackage = session.qPackage();
                final Runnable action = () -> {
                    openPreviewerContent(flatActivity, session, qPackage);
                };

                // Returns false here without running the certificate check.
                if (flatActivity instanceof ProjectViewerActivity) {
                    return false;
                } else {
                    final ParcelableValueHolder retries = new ParcelableValueHolder(Boolean.FALSE);

                    // A true result means the check passed synchronously, so the follow-up runs
                    // now and the method falls through to false.
                    if (QcmCertificateChecks.checkAndFix(flatActivity, QcmMaker.OpenMode.EDITOR, qPackage, st -> runIfReady(retries, request, flatActivity, action, (QcmCertificateChecks.CertCheckState) st))) {
                        action.run();
                    } else if (!retries.getIfAssignableOr(Boolean.class, Boolean.FALSE)) {
                        // The check is still pending: hold the start until its callback proceeds
                        retries.setValue(Boolean.TRUE);
                        return true;
                    }
                }
            }
        }

        // Also reached when the callback already ran synchronously and set the flag, so the start
        // is not held.
        return false;
    }

    @Override
    public boolean onError(EditorHooks.Session session, Throwable e) {
        // Dialogs need a FragmentActivity. Otherwise only a toast is shown, using the maker as the
        // context when there is no current activity.
        ContextWrapper a = process.maker.getCurrentActivity();
        if (a instanceof FragmentActivity) {
            FragmentActivity act = (FragmentActivity) process.maker.getCurrentActivity();
            if (e instanceof EditorHooks.RestrictedAccessException) {
                QcmDialogs.openReadOnlyDialog(act, (EditorHooks.RestrictedAccessException) e, session, act instanceof PreviewerActivity);
                // Only the restricted-access case reports the error as handled.
                return true;
            } else if (e instanceof com.quasatro.core.security.SecurityManager.SecurityException) {
                AlertDialogFragment2 dialog;
                QPackageImpl qPackage = session.qPackage();
                Callback callback = result -> saveAfterConfirm(session, act, (PackageResult) result);

                // Permission protection is checked before encryption. An unprotected package gets
                // no dialog.
                if (qPackage.isPermissionProtected()) {
                    // The message text depends on whether the workspace is in single mode.
                    dialog = QcmDialogs.showPermissionUnlockDialogRetrying(act, qPackage, act.getString(QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE ? StringResources.PERMISSION_SINGLE_MESSAGE : StringResources.PERMISSION_MULTI_MESSAGE), true, callback);
                } else if (qPackage.isEncryptionProtected()) {
                    dialog = QcmDialogs.showUnlockDialog(act, qPackage, callback);
                } else {
                    dialog = null;
                }

                if (dialog != null) {
                    dialog.setHideKeyboardOnShow(false);
                }

            } else {
                Toast.makeText(act, StringResources.LOAD_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(a == null ? process.maker : a, StringResources.LOAD_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
        }

        return false;
    }
}
