/*
 * Asks the user to confirm importing a questionnaire file into the workspace, then runs the import
 * on a background thread. The newInstance factories can first load the file behind a progress
 * dialog and show the confirmation only once the file is ready. Confirming passes through an
 * optional no-author prompt, a workspace folder check and a storage permission check; each of
 * these can pause the flow and resume it later, before importInBackground records and imports the
 * file. Outcomes are posted back through handler as toasts and as onFinished(true) or
 * onFinished(false) on the CompletionCallback.
 */
package app.dialogs2;

import callbacks.ResultCallback2;
import promises.CompletionCallback;

import workspace.ImportRecords;
import app.feedback.WorkspaceStorage;
import app.io2.FileAccess;
import app.io2.ImportCallbacks;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.QMService;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.io.QException;

import data.DataManager;

import common.ScreenLocks;
import utils.StringUtils;

@Deprecated
public class QcmImportDialog extends ProgressTaskDialog {


    /**
     * When false, a successful import skips its toast but still notifies the callback.
     */
    boolean showSuccess = true;


    /**
     * Loads the file first and shows the dialog only when loading succeeds.
     */
    public static QcmImportDialog createWithProgress(FragmentActivity fa, QcmFile file, CompletionCallback callback) {
        return QcmImportDialog.newInstance(fa, file, true, callback);

    }

    /**
     * Returns null for a null file; otherwise the dialog is shown at once, without loading.
     */
    private static QcmImportDialog createAndShow(FragmentActivity fa, QcmFile file, CompletionCallback callback) {
        if (file == null)
            return null;
        QcmImportDialog dialog = buildDialog(fa, file, callback);
        dialog.showDialog(fa);
        return dialog;
    }

    static QcmImportDialog openDialog(FragmentActivity fa, QcmFile file, CompletionCallback callback) {
        return createAndShow(fa, file, callback);

    }

    public static QcmImportDialog newInstanceByName(FragmentActivity fa, String name, boolean showSuccess, CompletionCallback callback) throws QException {
        // findProject may throw QException, and a null result makes newInstance return null.
        return newInstance(fa, DataManager.getWorkspace().findProject(name), showSuccess, callback);
    }

    public void setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
    }

    public static QcmImportDialog newInstance(final FragmentActivity fa, final QcmFile file, boolean showProgressAndOpenDialog, CompletionCallback callback) {
        if (file == null)
            return null;
        final QcmImportDialog dialog = buildDialog(fa, file, callback);
        dialog.setLoadingEnabled(showProgressAndOpenDialog);

        // With loading on, the dialog appears only once the file is ready. A load error shows a
        // file error message instead, and closing that message reports onFinished(false). The
        // loading progress dialog is cancelled in onFinished.
        if (showProgressAndOpenDialog) {
            final ProgressDialog pd = new ProgressDialog(fa);
            pd.setMessage(fa.getString(StringResources.text_loading));
            pd.show();

            ImportCallbacks.importWithCallback(file, new CompletionCallback() {
                public void onFileReady(QcmFile destination) {
                    dialog.showDialog(fa);
                }

                @Override
                public void onSuccess(Object param1) {
                    onFileReady((QcmFile) param1);
                }

                @Override
                public void onError(Throwable throwable) {
                    // The error is shown with notify set to false inside ProjectViewerActivity and
                    // true anywhere else.
                    boolean notify = !(fa instanceof ProjectViewerActivity);

                    MessageDialog.createFileError(
                            fa, LayoutIds.ic_import, fa.getString(StringResources.title_error_loading_file), file, throwable, notify, new ResultCallback2<Integer>() {
                                @Override
                                public void onComplete(Integer result) {
                                    if (dialog.callback != null)
                                        dialog.callback.onFinished(false);
                                }
                            }
                    );
                }

                @Override
                public void onFinished(boolean succeed) {
                    pd.cancel();
                }
            });
        } else {
            dialog.showDialog(fa);
        }

        return dialog;
    }

    private static QcmImportDialog buildDialog(final FragmentActivity fa, QcmFile file, CompletionCallback callback) {
        final QcmImportDialog dialog = new QcmImportDialog();
        dialog.callback = callback;
        dialog.setIconResource(LayoutIds.ic_import);
        dialog.setInputVisible(false);
        // The file is stored both in the field this class reads and through setFile.
        dialog.file = file;
        dialog.setFile(file);
        dialog.setContentLayout(StyleIds.dialog_import_content);
        dialog.setTitle(fa.getString(StringResources.title_import_file));

        // The title is sanitized before it is placed in the message.
        dialog.setMessage(String.format(fa.getString(StringResources.message_import_file), StringUtils.sanitize(file.getTitle())));
        dialog.setNegativeButtonText(fa.getString(StringResources.action_cancel));
        dialog.setPositiveButtonText(fa.getString(StringResources.action_import));

        return dialog;
    }


    private void importInBackground(final FragmentActivity fa) {
        // Stored in progressDialog so that onRequestPermissionsResult can cancel it. The user
        // can't cancel it, and the screen stays locked until the thread finishes.
        final ProgressDialog pd = new ProgressDialog(fa);
        progressDialog = pd;
        ScreenLocks.lock(fa);
        pd.setMessage(fa.getString(StringResources.text_importing));
        pd.show();
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);

        new Thread() {
            @Override
            public void run() {
                try {
                    String location = null;
                    if (QcmMaker.getWorkspace().requiresSaf()) {
                        // in this case, we decide of the file name
                        String name = file.getName();
                        // The suffix check ignores case: 'Quiz' becomes 'Quiz.qcm' while
                        // 'Quiz.QCM' stays as it is. Without requiresSaf, location stays null for
                        // importFile.
                        if (!name.toLowerCase().endsWith(".qcm"))
                            name = name + ".qcm";
                        Uri nUri = QcmMaker.getWorkspace().buildChildDocumentUri(name);
                        location = nUri.toString();
                    }
                    // The import is recorded before the file is imported, so a failed import still
                    // leaves its record.
                    ImportRecords.record(fa, file);
                    DataManager.getImporter().importFile(file, location, false);


                    // Both outcomes are posted through handler, so the toasts and callbacks run on
                    // the handler's thread rather than on this one.
                    reportSuccess(QcmImportDialog.this, fa);
                } catch (Exception e) {
                    e.printStackTrace();
                    reportFailure(QcmImportDialog.this, fa, e);
                }

                // Reached after either outcome, because every Exception is caught above.
                pd.cancel();
                ScreenLocks.unlock(fa);

            }
        }.start();


    }

    @Override
    protected void onError2(QcmFile file, Throwable throwable) {
        // Shows the load error, notifying unless the host is ProjectViewerActivity, and closes
        // this dialog.
        MessageDialog.createError(getActivity(), LayoutIds.ic_import, getString(StringResources.title_error_loading_file), this.file, throwable, !(getActivity() instanceof ProjectViewerActivity));
        dismiss();
    }


    private static void reportSuccess(QcmImportDialog qcmImportDialog, Context context) {
        qcmImportDialog.showSuccessMessage(context);
    }

    private void showSuccessMessage(Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {


                if (showSuccess) {
                    String msg = context.getString(StringResources.text_file_imported);
                    ToastUtils.makeToast(context, msg, Toast.LENGTH_LONG).show();
                }
                if (QcmImportDialog.this.callback != null)
                    QcmImportDialog.this.callback.onFinished(true);
            }
        });
    }

    private static void reportFailure(QcmImportDialog qcmImportDialog, Context activity, Throwable throwable) {
        qcmImportDialog.showFailure(activity, throwable);
    }

    private void showFailure(final Context activity, Throwable throwable) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                String message = String.format(activity.getString(StringResources.text_error_importing_file), StringUtils.sanitize(QcmImportDialog.this.file.getName()));
                ToastUtils.makeToast(activity, message, Toast.LENGTH_LONG).show();
                if (QcmImportDialog.this.callback != null)
                    QcmImportDialog.this.callback.onFinished(false);
            }
        });
    }

    @Override
    protected void onViewsReady(View buttonBar) {
        super.onViewsReady(buttonBar);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final FragmentActivity fa = getActivity();
            // Signed-out users are asked first. When confirmBuildWithoutAuthor returns true, the
            // dialog closes and the flow resumes from its callback with no dialog left to dismiss;
            // otherwise it continues at once.
            if (!DataManager.isUserSignedIn()) {
                boolean canceled = QcmDialogs.confirmBuildWithoutAuthor(fa, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        checkPermissionsAndStart(fa, null);
                    }
                });
                if (canceled)
                    dialog.dismiss();
                else checkPermissionsAndStart(fa, dialog);
            } else {
                checkPermissionsAndStart(fa, dialog);
            }

        }
    }

    private void checkPermissionsAndStart(FragmentActivity fa, DialogInterface dialog) {

        // Nothing happens once the activity is gone or finishing.
        if (fa != null && !fa.isFinishing()) {
            WorkspaceStorage wStorage = QcmMaker.getWorkspace();
            // Under requiresSaf with no workspace folder, the dialog is dismissed and a folder
            // prompt is shown. A chosen Uri restarts this check with no dialog, and a null result
            // ends the flow.
            if (wStorage.requiresSaf() && !wStorage.hasWorkspaceFolder()) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                final FragmentActivity activity = fa;
                QcmDialogs.showDialog(fa, new ResultCallback2<Uri>() {
                    @Override
                    public void onComplete(Uri result) {
                        if (result != null) {
                            continueAfterDismiss(QcmImportDialog.this, activity, null);
                        }

                    }
                })
                        .setMessage(fa.getString(StringResources.message_choose_workspace).replace("\n", "<br/>"));
                return;
            }
            // Permission is requested with code 222 only when it is missing and either a rationale
            // should be shown or the SDK is below R. In every other case the import starts and the
            // dialog closes. The request is skipped when the fragment has no activity or view.
            if (!FileAccess.hasStoragePermission(fa) && (FileAccess.shouldShowRationale(fa) || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                if (getActivity() != null && getView() != null)
                    FileAccess.requestStoragePermission(this, 222);
            } else {
                importInBackground(fa);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    static void continueAfterDismiss(QcmImportDialog qcmImportDialog, FragmentActivity fa, DialogInterface dialogInterface) {
        qcmImportDialog.checkPermissionsAndStart(fa, dialogInterface);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any earlier progress dialog is cancelled whatever the permission result.
        getProgressDialog().cancel();
        // Only a grant for code 222 restarts the import, after making sure QMService is running.
        // An empty or denied result, for any request code, shows the denied message, and its retry
        // reopens a new dialog for the same file and callback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 222) {
                QMService.ensureRunning(getActivity());
                importInBackground(getActivity());

            }
        } else {
            final FragmentActivity activity = getActivity();
            MessageDialog2.showDialog(
                    activity, LayoutIds.ic_alert, getString(StringResources.title_storage_denied),
                    getString(StringResources.message_storage_denied),
                    new String[]{getString(StringResources.action_retry)},
                    new ResultCallback2<Integer>() {
                        @Override
                        public void onComplete(Integer result) {
                            openDialog(activity, QcmImportDialog.this.file, QcmImportDialog.this.callback);
                        }
                    });
        }

    }

    boolean loadingEnabled;
    ProgressDialog progressDialog;

    /**
     * Whether the file is loaded (behind a progress dialog) before this dialog shows.
     */
    public void setLoadingEnabled(boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }

    /**
     * The progress dialog of the running import; an unshown one before any import started.
     */
    ProgressDialog getProgressDialog() {
        // Created on first use, so callers can always cancel it even before any import has
        // started.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        return progressDialog;
    }
}
