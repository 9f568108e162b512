/*
 * Opens a cpsx exercise file once the QcmMaker engine has started, reading the data uri, MIME type
 * and extras of the intent that launched this activity. For "application/cpsx-qcm" the copy sheet
 * is rebuilt from the "json_copy_sheet" extra; for "application/cpsx" or
 * "application/octet-stream" the file is decoded in the background with the optional password. A
 * decoded file's copy sheet is handed to the exercise browser under a "cpsx"-scheme uri, which a
 * QSystemProvider registered in onFileRead answers for while recording the source qcm file in the
 * "CPSXReaderActivity" session storage. After a successful launch this activity finishes, and a
 * runner listener plus an ActivityWatcher callback undo the registrations when ExerciseActivity
 * finishes. Most failures print a stack trace and finish the activity.
 */
package com.solrozo.qcm.activities;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.DeferredPromise;

import app.resources3.StringResources;
import app.resources3.StyleIds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.survey.core.io.CPSXFile;

import processing.MemoryStore;

import toolkit.ActivityWatcher;

import storage.SessionStorage;

import tasks.BackgroundTask;

public class CPSXReaderActivity extends AppCompatActivity {

    /**
     * Provider registered by onFileRead, kept here so both the failed-launch path and the
     * ExerciseActivity cleanup unregister that same instance; a later onFileRead overwrites it.
     */
    QSystemProvider qSystemProvider;

    static class ReaderException extends Exception {

        /**
         * The flags are distinct bits, so errorCode can combine them: a missing uri and a missing
         * type give 2 | 4 = 6.
         */
        static int FLAG_MISSING_URI = 2;
        static int FLAG_MISSING_TYPE = 4;
        static int FLAG_NULL_COPY_SHEET = 8;

        /**
         * Either an OR of FLAG_MISSING_URI and FLAG_MISSING_TYPE, or FLAG_NULL_COPY_SHEET on its
         * own.
         */
        int errorCode;

        public ReaderException(int errorCode, String msg) {
            this(errorCode, msg, null);
        }


        public ReaderException(int errorCode, String msg, Throwable cause) {
            super(msg, cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * Runs CPSXFile.read on MemoryStore's executor. A decoded file goes to onFileRead, and a
     * failure goes to handleReadError with the same uri and password.
     */
    private void readCpsxFileAsync(final Uri uri, final String password) {
        MemoryStore.getInstance().execute(new BackgroundTask() {
            @Override
            protected CPSXFile doInBackground(processing.Promise.PromiseArgs args) throws QException {
                return CPSXFile.read(uri.toString(), password);
            }

        })
                .thenOn((rs) -> onFileRead((CPSXFile) rs))
                .onError((rs) -> handleReadError(uri, password, (Throwable) rs));
    }


    /**
     * The password and the serialized copy sheet come from the "decryption_password" and
     * "json_copy_sheet" extras, and either may be null.
     */
    private void readFromIntent(Intent intent) {
        dispatchReadRequest(intent.getData(), intent.getType(),
                intent.getStringExtra("decryption_password"),
                intent.getStringExtra("json_copy_sheet"));
    }

    /**
     * A missing uri or type is thrown as a ReaderException and caught below. Any type other than
     * the three listed matches no branch, so nothing is read.
     */
    private void dispatchReadRequest(Uri uri, String type, String password, String serializedCopySheet) {

        try {
            if (uri == null || type == null) {
                int errorFlag = 0;
                if (uri == null) {
                    errorFlag = errorFlag | ReaderException.FLAG_MISSING_URI;
                }
                if (type == null) {
                    errorFlag = errorFlag | ReaderException.FLAG_MISSING_TYPE;
                }

                // Thrown inside the try so the catch below sends it to handleError, which finishes
                // the activity.
                throw new ReaderException(errorFlag, "Neither the targetUri nor the dataType from the intent submitted can be Null or empty");
            }

            // This type needs no file read: the copy sheet is parsed from the extra, and the
            // incoming uri is used as it is.
            if ("application/cpsx-qcm".equals(type)) {
                loadCopySheet(uri, serializedCopySheet);
            } else if ("application/cpsx".equals(type) || "application/octet-stream".equals(type)) {
                // generic binary content is read as a cpsx file
                readCpsxFileAsync(uri, password);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void handleEncryptionError(Throwable error, Uri uri, String password) {
        handleError(error);
    }

    /**
     * Prints the trace and ends this activity without telling the user; showLoadError is the path
     * that shows a toast.
     */
    private void handleError(Throwable e) {
        e.printStackTrace();
        CPSXReaderActivity.this.finish();
    }

    /**
     * Any throwable from parsing the copy sheet or from starting the reader ends in handleError.
     */
    private void loadCopySheet(Uri data, String serializedCopySheet) {
        try {
            CopySheet copySheet = CopySheet.from(serializedCopySheet);
            startCopySheetReader(data, copySheet);
        } catch (Throwable error) {
            handleError(error);
        }
    }

    /**
     * Encryption failures from the security manager take their own route, which keeps the uri and
     * password; everything else goes straight to handleError.
     */
    private void handleReadError(Uri uri, String password, Throwable cause) {
        if (cause instanceof com.quasatro.core.security.SecurityManager.EncryptionException) {
            handleEncryptionError(cause, uri, password);
        } else {
            handleError(cause);
        }
    }

    /**
     * Called only after the engine has started successfully, so the intent is read with the engine
     * ready.
     */
    private void readCurrentIntent(QcmMaker maker) {
        readFromIntent(getIntent());
    }

    /**
     * Engine start failed: a long "operation failed" toast is shown before finishing.
     */
    private void showLoadError(Throwable error) {
        ToastUtils.makeToastFromResource(this, StringResources.operationFailed, Toast.LENGTH_LONG).show();

        CPSXReaderActivity.this.finish();
    }

    /**
     * Drops the uri's session-storage entry for every result state except 255; with 255 the entry
     * stays until cleanup clears the whole storage.
     */
    private static void logResult(String qcmFileUri, Promise.PromiseResult result) {
        if (result.getState() != 255)
            SessionStorage.getInstance("CPSXReaderActivity").remove(qcmFileUri);
    }

    /**
     * Finishes this activity before the exercise screen takes over. A runner listener, the watch
     * and the QSystem provider of onFileRead stay registered until the tracked ExerciseActivity is
     * finishing.
     */
    private void openExercise(Intent data) {

        // This activity ends here. The listener and the watcher below stay alive through QRunner
        // and ActivityWatcher, not through this activity.
        finish();

        // Returns true from every callback except onRunningExerciseChanged and onRunnerPrepared,
        // which return false; what those booleans mean is up to QRunner.
        final QRunner.StateListener listener = new QRunner.StateListener() {

            @Override
            public boolean onStartRunning(QPackage exercise, Test copyOfTest) {
                return true;
            }

            @Override
            public boolean onFinishRunning(QPackage exercise, Test copyOfTest) {
                return true;
            }

            @Override
            public boolean onResetRunner(QPackage exercise, Test copyOfTest) {
                return true;
            }

            @Override
            public boolean onRunCanceled(QPackage exercise, Test copyOfTest) {
                return true;
            }

            @Override
            public boolean onRunnerPaused(QPackage exercise, Test copyOfTest) {
                return true;
            }

            @Override
            public boolean onRunnerResume(QPackage exercise, Test copyOfTest) {
                return true;
            }

            @Override
            public boolean onRunningExerciseChanged(QPackage exercise, Test copyOfTest, Exercise exercise2, int previousIndex) {
                return false;
            }

            @Override
            public boolean onRunningTimeOut(QPackage exercise, Test copyOfTest) {
                return true;
            }

            @Override
            public boolean onRunnerPrepared(QRunner.PrepareResult result) {
                return false;
            }

            @Override
            public boolean onRunnerPrepare(String uri) {
                return true;
            }

            @Override
            public boolean onRunnerTimeTick(QPackage exercise, Test copyOfTest) {
                return true;
            }
        };

        QRunner.getInstance().registerStateListener(listener, 0);

        // Watches ExerciseActivity for its resumed and paused states through the QcmMaker
        // instance.
        ActivityWatcher.watch(QcmMaker.getInstance(), ExerciseActivity.class, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int resultCode) {

                // Cleanup runs only when the tracked activity is finishing (it pauses then).
                // Otherwise the same callback re-arms itself to wait for the next ExerciseActivity run.
                if (activity.isFinishing()) {
                    // clear() drops every entry, including the ones logResult kept.
                    SessionStorage.getInstance("CPSXReaderActivity").clear();
                    final QRunner runner = QRunner.getInstance();
                    runner.unregisterStateListener(listener);
                    Quasatro.unregisterQSystemProvider(qSystemProvider);
                    // `this` is the watcher callback itself, so no further ExerciseActivity state
                    // changes reach it.
                    ActivityWatcher.unwatch(this);
                } else
                    ActivityWatcher.watch(QcmMaker.getInstance(), ExerciseActivity.class, this, ActivityWatcher.STATE_RESUMED | ActivityWatcher.STATE_PAUSED);
            }
        }, ActivityWatcher.STATE_RESUMED | ActivityWatcher.STATE_PAUSED);
    }

    /**
     * Opens a decoded cpsx file through a "cpsx" uri. It first registers a provider that answers
     * only for that exact uri string; it is unregistered when the exercise screen finishes, or at
     * once when the launch does not succeed.
     */
    private void onFileRead(CPSXFile cpsxFile) {
        if (isFinishing())
            return;
        final CopySheet copySheet = cpsxFile.getCopySheet();

        final Uri uri = Uri.parse(cpsxFile.getUriString()).buildUpon().scheme("cpsx").build();
        final String uriKey = uri.toString();

        // Registered at priority 0 before the launch, so the exercise browser can resolve the cpsx
        // uri.
        Quasatro.registerQSystemProvider(0, qSystemProvider = new QSystemProvider() {

            // Created on the first matching request and reused by later ones.
            QSystem qSystem;

            @Override
            public QSystem getQSystem(String uri) {
                // Requests for any other uri get null.
                if (uri.equals(uriKey)) {
                    SessionStorage logger = SessionStorage.getInstance("CPSXReaderActivity");
                    if (qSystem == null)
                        qSystem = new QSystem(logger);
                    // Each matching request puts the source qcm file again under the uri key.
                    logger.put(uriKey, cpsxFile.getSourceQcmFile());
                    return qSystem;
                } else
                    return null;
            }
        });

        // On success the provider stays registered until the openExercise watcher sees
        // ExerciseActivity finishing; on any other state it is dropped here.
        startCopySheetReader(uri, copySheet)
                .onFinally((Promise.PromiseResult result) -> {
                    logResult(uriKey, result);
                    if (result.getState() != Promise.PromiseResult.STATE_SUCCEEDED)
                        Quasatro.unregisterQSystemProvider(qSystemProvider);
                });
    }


    /**
     * Returns a DeferredPromise settled by the launcher callback: resolved with the target
     * component on success, rejected on error or failure, cancelled on cancel.
     */
    private Promise startCopySheetReader(Uri uri, CopySheet copySheet) {


        final DeferredPromise promise = new DeferredPromise();

        if (copySheet == null) {
            ReaderException e = new ReaderException(ReaderException.FLAG_NULL_COPY_SHEET, "Unable to start the copysheetReader with a null CopySheet, The CopySheet instance can't be null.");
            // A null copy sheet finishes the activity before the promise is rejected.
            handleError(e);
            promise.reject(e);
            return promise;
        }

        Bundle extras = new Bundle();
        // The copy sheet travels to the browser in serialized toString form as the state to
        // restore.
        extras.putString("copysheet_state_to_restore", copySheet.toString());
        // These options are copied from this activity's intent, with defaults of true, true and 10
        // when the intent lacks them.
        extras.putBoolean("force_allow_action_replay", getIntent().getBooleanExtra("force_allow_action_replay", true));
        extras.putBoolean("force_allow_test_correction", getIntent().getBooleanExtra("force_allow_test_correction", true));
        extras.putInt("play_state", getIntent().getIntExtra("play_state", 10));
        extras.putInt("layout_id", StyleIds.exerciseReaderLayout);

        QcmMaker.getInstance().createExerciseBrowser()
                .setUri(uri)
                .putExtras(extras)
                .launch(this, new EditorLauncher.Callback() {

                    void handleIntent(Intent intent) {
                        // openExercise runs before resolve, so its listener and watcher are
                        // already in place when onFinally in onFileRead runs.
                        openExercise(intent);
                        promise.resolve(intent.getComponent());
                    }

                    void handleFailure(Exception error) {
                        reportError(CPSXReaderActivity.this, error);
                        promise.reject(error);
                    }

                    @Override
                    public void onSuccess(Object data) {
                        handleIntent((Intent) data);
                    }

                    @Override
                    public void onError(Throwable error) {
                        handleFailure((Exception) error);
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        reportError(CPSXReaderActivity.this, error);
                        promise.reject(error);
                    }

                    // Progress and start notifications are ignored.
                    @Override
                    public void onProgress(int status) {

                    }

                    @Override
                    public void onCanceled() {
                        promise.cancel();
                    }

                    @Override
                    public void onStarted() {

                    }
                });


        return promise;
    }


    /**
     * Static bridges to the private handleError and openExercise.
     */
    static void reportError(CPSXReaderActivity activity, Throwable error) {
        activity.handleError(error);
    }

    static void openExerciseFrom(CPSXReaderActivity activity, Intent intent) {
        activity.openExercise(intent);
    }

    /**
     * Convenience entry with no password and no options.
     */
    public static void startReader(Context context, Uri cpsxUri) {
        startReaderWithPassword(context, cpsxUri, null);
    }

    public static void startReaderWithPassword(Context context, Uri cpsxUri, String password) {
        startReaderWithOptions(context, cpsxUri, password, null);
    }

    public static void startReaderWithOptions(Context context, Uri cpsxUri, String password, Bundle options) {
        Intent intent = new Intent(context, CPSXReaderActivity.class);
        // This type makes dispatchReadRequest take the background decode path.
        intent.setDataAndType(cpsxUri, "application/cpsx");
        if (password != null)
            intent.putExtra("decryption_password", password);
        // Options are merged into the extras, so a caller can set keys such as "play_state" or
        // "force_allow_test_correction"; an empty bundle is skipped.
        if (options != null && !options.isEmpty())
            intent.putExtras(options);
        // Android needs NEW_TASK when an activity is started from a non-Activity context.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Loading dialog set to lock orientation, keep the screen on and ignore outside touches;
        // cancelling it shows a toast and finishes.
        AlertDialogFragment2 dlg = DialogUtils.createLoadingDialog(this);
        dlg.setLockOrientation(true);
        dlg.setKeepScreenOn3(true);
        dlg.setCanceledOnTouchOutside2(false);
        dlg.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtils.makeToastFromResource(CPSXReaderActivity.this, StringResources.operationCanceled, Toast.LENGTH_SHORT).show();
                CPSXReaderActivity.this.finish();
            }
        });

        // The intent is read only after the engine has started; a start failure goes to
        // showLoadError.
        QcmMaker.getInstance().ensureEngineStarted()
                .onSuccess((rs) ->
                        readCurrentIntent((QcmMaker) rs))
                .onError((rs) ->
                        showLoadError((Throwable) rs));

    }

}
