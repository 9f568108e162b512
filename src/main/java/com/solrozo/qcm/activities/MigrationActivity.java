/*
 * Runs a package migration on screen and reports how it went. onCreate sets up the views, then
 * starts a MigrationTask through MigrationManager. The task's callback moves a circular progress
 * bar and a percent label, deletes a source package once the callback reports it migrated, and
 * routes the outcome. On success a toast is shown and the user returns to the home screen.
 * Failures and aborts open dialogs that cannot be dismissed and offer retry or leave. Back press,
 * or tapping the info text, pauses the task and asks whether to abandon or continue; each step is
 * logged through AnalyticsLogger.
 */
package com.solrozo.qcm.activities;

import app.dialog.AlertDialogFragment2;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs2.MessageDialog;
import app.dialogs2.MessageDialog2;
import managers.MigrationManager;
import app.feedback.QcmFileManager;
import migration.MigrationTask;
import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.brkckr.circularprogressbar.CircularProgressBar;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.quasatro.core.io.QPackage;

import callbacks.ResultCallback2;
import links.LinkDialog;

import java.util.List;

public class MigrationActivity extends AppCompatActivity implements LinkDialog.LinkClickListener, View.OnClickListener {

    TextView infoTextView;
    CircularProgressBar progressBar;
    TextView percentText;
    protected LinkDialog linkMovementMethod;
    /**
     * Static, so one value is shared by every instance of this activity. While it is true,
     * migrated items are not deleted and stopMigrationService skips reloading the subject list.
     */
    static boolean migrationCancelled = false;
    AnalyticsLogger migrationTracker;
    private MigrationTask migrationTask;
    /**
     * One callback object is reused for every start and restart, so progress, deletion and the
     * result handling behave the same on each retry.
     */
    private MigrationTask.Callback migrationCallback = new MigrationTask.Callback() {
        @Override
        public void onItemCount(int count) {
        }

        @Override
        public void onItemProcessed(List<QPackage> list, QPackage qpackage, int processed, int capacity) {

            // processed is used as a zero-based index, and capacity is ignored. With 4 items,
            // processed 0 gives 1*100/4 = 25 and processed 3 gives 100. Integer division
            // truncates, so 3 items give 33, 66 and then 100.
            final int progress = (processed + 1) * 100 / list.size();
            showProgress(progress);
            if (!migrationCancelled) {
                // A non-null qpackage marks the item as migrated, so the entry at the same index
                // in the source list is deleted and the deletion outcome is logged.
                if (qpackage != null) {
                    // The source package has been migrated, remove it
                    boolean isDeleted = list.get(processed).delete();

                    Log.d("Migration", "qp_deleted:" + list.get(processed).getUriString() + " " + isDeleted);
                }
            }
        }

        public void handleError(Exception e) {
            e.printStackTrace();
            // The bar keeps its last value and only changes color; startMigration puts the normal
            // color back.
            progressBar.setProgressColor(getResources().getColor(DimenIds.progress_error));
        }

        @Override
        public void onError(Throwable e) {
            handleError((Exception) e);
        }

        @Override
        public void onSuccess(Object resultValue) {
            handleResult((MigrationTask.Result) resultValue);
        }

        public void handleResult(MigrationTask.Result result) {
            handleMigrationResult(result);
        }

        @Override
        public void onStarted() {
            // Shows 2% as soon as the task starts, before any item has been reported.
            showProgress(2);
        }

        @Override
        public void onAborted(Throwable exception) {
            exception.printStackTrace();
            progressBar.setProgressColor(getResources().getColor(DimenIds.progress_error));
            // Unlike onError, an abort is logged and opens the retry/abandon dialog.
            migrationTracker.logMigrationFailed(exception);
            showErrorDialog(exception);
        }

        @Override
        public void onCancelled() {

        }
    };


    private void showProgress(int progress) {

        progressBar.setProgressValue(progress);

        percentText.setText(String.valueOf(progress) + "%");
    }


    /**
     * Despite the name, this stops nothing: it only reloads the subject list through
     * QcmFileManager, and only when migrationCancelled is false. It runs on every abandon or quit
     * path before leaving.
     */
    private void stopMigrationService() {

        if (!migrationCancelled) {

            QcmFileManager.getInstance().loadSubjectList();


        }

    }

    /**
     * Finishing after opening the home screen takes this activity off the back stack, so Back
     * cannot return to it.
     */
    private void leaveActivity() {
        QcmMaker.openHomeScreen(MigrationActivity.this);
        finish();
    }


    private void handleMigrationResult(MigrationTask.Result result) {
        // A result with failures passes its details to showRetryDialog instead of leaving.
        if (!result.hasFailures()) {
            ToastUtils.makeToastFromResource(MigrationActivity.this, StringResources.migration_success, Toast.LENGTH_LONG).show();
            migrationTracker.logMigrationCompleted();
            leaveActivity();
        } else {
            migrationTracker.logMigrationError(result.getError());
            showRetryDialog(result);
        }

    }

    private void showErrorDialog(final Throwable exception) {

        // BUTTON_POSITIVE starts the migration again with a fresh task; any other choice reloads
        // the subject list and leaves.
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(MigrationActivity.this, LayoutIds.ic_migration, getString(StringResources.title_migration_failed), getString(StringResources.message_migration_failed),
                new String[]{
                        getString(StringResources.action_retry),
                        getString(StringResources.action_abandon),
                }, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer resultValue) {
                        if (resultValue == DialogInterface.BUTTON_POSITIVE) {
                            migrationTracker.logMigrationFailedRetry();
                            startMigration();

                        } else {
                            stopMigrationService();

                            migrationTracker.logMigrationFailedAbandoned();

                            leaveActivity();
                        }

                    }
                });

        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);

        // The dialog is not cancelable, but if a cancel still arrives it shows a toast and opens
        // the same dialog again with the same exception, so the user must pick a button.
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                migrationTracker.logMigrationFailedNoChoice();

                ToastUtils.makeToastFromResource(MigrationActivity.this, StringResources.message_choice_required, Toast.LENGTH_LONG).show();
                showErrorDialog(exception);

            }
        });
        if (exception != null) exception.printStackTrace();

    }


    public void onClickActionTextView(View view) {

    }


    /**
     * The pause is logged even when no task exists. The method returns true only if a running task
     * was actually paused.
     */
    private boolean pauseMigrationTask() {
        migrationTracker.logMigrationPaused();
        if (migrationTask != null) {
            if (migrationTask.isRunning()) {
                migrationTask.pause();
                return true;
            }
        }
        return false;

    }

    /**
     * Resets the bar to the normal color after an earlier error. It then replaces migrationTask
     * with a new task from MigrationManager, wired to the shared callback.
     */
    private void startMigration() {
        migrationTracker.logMigrationStarted();

        progressBar.setProgressColor(getResources().getColor(DimenIds.progress_normal));
        migrationTask = MigrationManager.getInstance().start(migrationCallback);
    }

    /**
     * Despite the name, this resumes a paused task and logs a resume. It returns true only when a
     * task was paused and has now resumed.
     */
    private boolean cancelMigration() {
        migrationTracker.logMigrationResumed();

        if (migrationTask != null) {
            if (migrationTask.isPaused()) {
                migrationTask.resume();
                return true;
            }
        }
        return false;
    }

    private void confirmCancelDialog() {


        // The task is paused before the question is shown, so no items are processed while the
        // dialog is open.
        pauseMigrationTask();

        AlertDialogFragment2 dialog = MessageDialog2.showDialog(MigrationActivity.this, LayoutIds.ic_migration, getString(StringResources.title_cancel_migration), getString(StringResources.message_cancel_migration),
                new String[]{
                        getString(StringResources.action_abandon),
                        getString(StringResources.action_continue)
                }, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer resultValue) {
                        // Here BUTTON_POSITIVE takes the abandon path. It cancels the task, clears
                        // the reference so later pause or resume calls do nothing, reloads the
                        // subject list and leaves. Any other button resumes.
                        if (resultValue == DialogInterface.BUTTON_POSITIVE) {
                            if (migrationTask != null) {
                                migrationTask.cancel();
                                migrationTask = null;
                                stopMigrationService();
                            }
                            migrationTracker.logMigrationCanceled();

                            leaveActivity();
                        } else {
                            cancelMigration();
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        // A cancel counts as continue and resumes the paused task.
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelMigration();
            }
        });

    }

    private void showRetryDialog(final MigrationTask.Result result) {
        // Unlike the other dialogs, this one also shows result.getDetails(). BUTTON_POSITIVE quits
        // and any other button retries.
        AlertDialogFragment2 dialog = MessageDialog.create(MigrationActivity.this, LayoutIds.ic_migration, getString(StringResources.title_migration_incomplete),
                getString(StringResources.message_migration_incomplete), result.getDetails(), new String[]{
                        getString(StringResources.action_quit),
                        getString(StringResources.action_retry),
                }, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer resultValue) {
                        if (resultValue == DialogInterface.BUTTON_POSITIVE) {
                            stopMigrationService();
                            migrationTracker.logMigrationErrAbandoned();
                            leaveActivity();
                        } else {
                            migrationTracker.logMigrationErrRetry();

                            startMigration();
                        }

                    }
                });
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        // A cancel re-shows this dialog with the same result after a toast, so a choice is forced.
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtils.makeToastFromResource(MigrationActivity.this, StringResources.message_choice_required, Toast.LENGTH_LONG).show();
                migrationTracker.logMigrationErrorNoChoice();
                showRetryDialog(result);
            }
        });
    }


    @Override
    public void onBackPressed() {
        confirmCancelDialog();
    }

    @Override
    public void onClick(View v) {

        // The info text also carries clickable links; a plain tap on the view opens the
        // abandon-or-continue dialog.
        if (v.getId() == StringIds.migration_info) {
            confirmCancelDialog();
        }
    }

    @Override
    public void onLinkClicked(String href, LinkDialog.LinkType type, String selection) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the layout extend behind the system bars while keeping insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        setContentView(StyleIds.activity_migration);
        progressBar = (CircularProgressBar) findViewById(StringIds.progress_bar);
        infoTextView = (TextView) findViewById(StringIds.migration_info);
        percentText = (TextView) findViewById(StringIds.percent_text);

        // The LinkDialog serves as the movement method for links in the info text, with this
        // activity as its listener. onLinkClicked and onLongClick do nothing here.
        linkMovementMethod = new LinkDialog(this, this);

        String message = getString(StringResources.migration_info_html);
        // Html.FROM_HTML_MODE_COMPACT needs Android API 24 or higher.
        infoTextView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        infoTextView.setLinksClickable(true);
        infoTextView.setLinkTextColor(Color.WHITE);
        infoTextView.setMovementMethod(linkMovementMethod);
        infoTextView.setOnClickListener(this);
        // Must be assigned before startMigration, which logs through migrationTracker on its first
        // line.
        migrationTracker = AnalyticsLogger.getInstance(this);

        startMigration();

    }

    @Override
    public void onLongClick(String link) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
