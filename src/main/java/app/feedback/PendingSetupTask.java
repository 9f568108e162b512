/*
 * Captures every argument of a rating-dialog request so it can run later as a Runnable; run()
 * forwards them unchanged to FeedbackManager.showRatingDialog. Because the activity is captured at
 * construction, the dialog targets that activity even if another one is in front when the task
 * runs.
 */
package app.feedback;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;

class PendingSetupTask implements Runnable {
    final FeedbackManager feedbackManager;
    final FragmentActivity activity;
    final String key;
    final String message;
    final boolean standalone;
    final ResultCallback2 featureUnlockCallback;

    PendingSetupTask(FeedbackManager feedbackManager, FragmentActivity activity, String key, String message, boolean standalone, ResultCallback2 featureUnlockCallback) {
        this.feedbackManager = feedbackManager;
        this.activity = activity;
        this.key = key;
        this.message = message;
        this.standalone = standalone;
        this.featureUnlockCallback = featureUnlockCallback;
    }

    @Override
    public void run() {
        this.feedbackManager.showRatingDialog(this.activity, this.key, this.message, this.standalone, this.featureUnlockCallback);
    }
}
