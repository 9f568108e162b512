/*
 * Runs a checkup on a quiz file in a background thread while showing a progress bar, then turns
 * the same dialog into a success or error report. onBeforeShow starts the task, or goes straight
 * to success when runTask is false. The thread's outcome is handed to the UI thread through the
 * handler. On error the positive button is relabelled to open the file in the project viewer with
 * the checkup enabled. The file must be set before showing; subclasses implement onError2, and
 * onSuccess2 is an optional hook.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import app.io2.ImportCallbacks;
import app.resources3.StringIds;
import app.resources3.StringResources;
import promises.CompletionCallback;
import utils.StringUtils;

abstract class ProgressTaskDialog extends AlertDialogFragment2 {

    /**
     * Created with the dialog, so posted work runs on the looper of the thread that constructed
     * it.
     */
    Handler handler = new Handler();
    private void showError(final Throwable a)
    {
        // Posted because it is called from the background thread; any exception while updating
        // views dismisses the dialog.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getProgressBar().setVisibility(View.GONE);
                    String message = String.format(getString(StringResources.file_error_message), StringUtils.sanitize(file.getTitle()));

                    setMessage(message);
                    String details = errorMessageFor(ProgressTaskDialog.this, file, a);
                    if (!StringUtils.isEmpty(details)) {
                        getMessageView3().setText(details);
                        getMessageView3().setVisibility(View.VISIBLE);
                    }
                    // The positive button is reused as the checkup action: its label changes and
                    // its click is reported as the neutral button, which onButtonClicked turns
                    // into opening the viewer.
                    final Button neutralButton = getPositiveButton();
                    neutralButton.setVisibility(View.VISIBLE);
                    neutralButton.setText(StringResources.checkup_label);
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onButtonClicked(getDialog(), DialogInterface.BUTTON_NEUTRAL);
                        }
                    });

                    // Subclass hook, called after the error views are in place.
                    onError2(file, a);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }
            }
        });
    }

    private void showSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    setMessage(String.format(getString(StringResources.task_done_message), StringUtils.sanitize(file.getTitle())));
                    getPositiveButton().setVisibility(View.VISIBLE);
                    getProgressBar().setVisibility(View.GONE);
                    onSuccess2(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }
            }
        });

    }

    protected abstract void onError2(QcmFile file, Throwable a);

    protected void onSuccess2(QcmFile file) {
    }

    /**
     * Each call starts a new thread; success and failure both reach the posted UI updates through
     * the static report helpers.
     */
    protected Thread startTask() {
        Thread bgThread = new Thread() {
            @Override
            public void run() {
                try {
                    ImportCallbacks.checkup(file);
                    reportSuccess(ProgressTaskDialog.this);
                } catch (Exception e) {
                    reportError(ProgressTaskDialog.this, e);
                }
            }
        };
        bgThread.start();
        return bgThread;
    }

    public Button getPositiveButton() {
        return getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public ProgressBar getProgressBar() {
        return getDecorView2().findViewById(StringIds.progress_bar);
    }

    public TextView getMessageView3() {
        return getDecorView2().findViewById(StringIds.message_text);
    }

    QcmFile file;
    boolean runTask = true;

    public void setRunTask(boolean runTask) {
        this.runTask = runTask;
    }

    public void setFile(QcmFile file) {
        this.file = file;
    }

    CompletionCallback callback;

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // Only the neutral code acts here; a positive click reaches this method, but this class
        // does nothing for it.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            EditorLauncher prepared = QcmMaker.getInstance().getEditorManager().prepare(file);
            Bundle bundle = new Bundle();
            bundle.putBoolean("checkup_enable", true);
            prepared.withExtras(bundle).withActivity(ProjectViewerActivity.class).launch(getActivity());
            dismiss();
        }
    }
    @Override
    protected void onBeforeShow(View view) {
        // The button stays hidden while the task runs and is shown by showSuccess or showError.
        Button positiveButton = getPositiveButton();
        positiveButton.setVisibility(View.GONE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClicked(getDialog(), DialogInterface.BUTTON_POSITIVE);
            }
        });
        if (runTask) {
            startTask();
        } else {
            showSuccess();
        }
    }

    static String errorMessageFor(ProgressTaskDialog dialog, QcmFile file, Throwable error) {
        return dialog.buildErrorMessage(file, error);
    }

    static void reportError(ProgressTaskDialog dialog, Throwable error) {
        dialog.showError(error);
    }

    static void reportSuccess(ProgressTaskDialog dialog) {
        dialog.showSuccess();
    }

    private String buildErrorMessage(QcmFile file, Throwable error) {
        if (error instanceof ImportCallbacks.CheckupException) {
            return ((ImportCallbacks.CheckupException) error).getDisplayMessage(getActivity());
        }
        // Fallback detail for any error that is not a checkup failure.
        return String.format(getString(StringResources.file_error_details), StringUtils.sanitize(file.getTitle()));
    }
}
