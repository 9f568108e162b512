/*
 * First task that RatingClickHandler schedules; its action on resume depends on storage
 * permission. With permission, it cancels the pending RunCallback and posts a step 800 ms later.
 * Below version code 44, that step shows the update-info dialog; otherwise the rating is recorded
 * first and the step only re-enables the manager. Without permission, it reschedules itself, hands
 * RunCallback to the next SplashActivity resume and disables the manager.
 */
package app.feedback;

import app.io2.FileAccess;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.SplashActivity;

import toolkit.ActivityRunner;

class RunOrWaitCallback implements ActivityRunner.Task {
    final RatingClickHandler ratingClickHandler;
    final ActivityRunner.Task callback;
    final int rating;
    
    RunOrWaitCallback(RatingClickHandler ratingClickHandler, ActivityRunner.Task callback, int rating) {
        this.ratingClickHandler = ratingClickHandler;
        this.callback = callback;
        this.rating = rating;
    }
    
    @Override
    public void onRun(Activity a, int requestCode) {
        // new Handler() uses the looper of the thread that calls onRun, so the delayed steps run
        // on that thread.
        final Handler handler = new Handler();
        if (FileAccess.hasStoragePermission(a)) {
            ActivityRunner.cancel(callback);
            if (VersionChecker.getInstance().getVersionCode()<44) {
                ratingClickHandler.manager.setEnabled(false);
                handler.postDelayed(new DelayedResumeRunnable(RunOrWaitCallback.this, a), 800L);
            } else if (a instanceof FragmentActivity) {
                ratingClickHandler.feedbackManager.recordFeedbackState(ratingClickHandler.feedbackKey, rating);
                ratingClickHandler.manager.setEnabled(false);
                handler.postDelayed(new DelayedFinishRunnable(RunOrWaitCallback.this), 800L);
            }
        } else {
            // Without permission, this task's self-cancel is tied to leaving the activity, and the
            // same task is relaunched after 1000 ms.
            ActivityRunner.scheduleRunnable(a.getApplication(), a.getClass(), new ResetCallbackRunnable(this, RunOrWaitCallback.this), ActivityRunner.WHEN_LEFT);
            handler.postDelayed(new RelaunchRunnable(RunOrWaitCallback.this, a, RunOrWaitCallback.this), 1000L);
            // RunCallback is handed to the next SplashActivity resume rather than to the current
            // activity class.
            ActivityRunner.schedule(a.getApplication(), SplashActivity.class, callback, ActivityRunner.WHEN_RESUMED);
            ratingClickHandler.manager.setEnabled(false);
        }
    }
}
