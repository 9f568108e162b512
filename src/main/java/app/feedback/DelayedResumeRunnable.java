/*
 * Delayed step of the path in RunOrWaitCallback taken when the version code is below 44. It shows
 * the update-info dialog on the given activity, then re-enables the manager that was disabled
 * before the post.
 */
package app.feedback;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

class DelayedResumeRunnable implements Runnable {
    final RunOrWaitCallback runOrWaitCallback;
    final Activity activity;

    DelayedResumeRunnable(RunOrWaitCallback runOrWaitCallback, Activity activity) {
        this.runOrWaitCallback = runOrWaitCallback;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The cast requires a FragmentActivity, because RunOrWaitCallback passes its resumed
        // activity to this path without checking its type.
        this.runOrWaitCallback.ratingClickHandler.feedbackManager.showUpdateInfoDialog((FragmentActivity) this.activity);
        this.runOrWaitCallback.ratingClickHandler.manager.setEnabled(true);
    }
}
