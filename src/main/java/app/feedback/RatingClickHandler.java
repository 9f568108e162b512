/*
 * Click listener for the rating dialog that routes the chosen rating through the
 * storage-permission flow. Each click builds a RunCallback, wraps it in a RunOrWaitCallback and
 * schedules that for the next resume of the current activity class. It then requests storage
 * permission with request code 123, and the permission callback deactivates the workspace.
 */
package app.feedback;

import app.dialog.AlertDialogFragment2;
import app.io2.FileAccess;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;

import toolkit.ActivityRunner;

class RatingClickHandler implements AlertDialogFragment2.ButtonClickListener {
    final FeedbackManager feedbackManager;
    /**
     * Later steps disable and re-enable manager, while feedbackManager records the rating and
     * shows dialogs.
     */
    final FeedbackManager manager;
    final String feedbackKey;
    final FragmentActivity activity;

    RatingClickHandler(FeedbackManager feedbackManager, FeedbackManager manager, String feedbackKey, FragmentActivity activity) {
        this.feedbackManager = feedbackManager;
        this.manager = manager;
        this.feedbackKey = feedbackKey;
        this.activity = activity;
    }

    @Override
    public void onClick(AlertDialogFragment2 dialog, int rating) {
        RunCallback callback = new RunCallback(this, rating);
        RunOrWaitCallback wcallback = new RunOrWaitCallback(this, callback, rating);
        ActivityRunner.schedule(this.activity.getApplication(), this.activity.getClass(), wcallback, ActivityRunner.WHEN_RESUMED);
        FileAccess.requestStoragePermission(activity, 123, value -> QcmMaker.getWorkspace().setActive(false));
    }
}
