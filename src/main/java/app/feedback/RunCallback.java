/*
 * Task that runs on resume and records the rating only when storage permission is granted and the
 * version code is at least 44; it then re-enables the manager 500 ms later through RetryRunnable.
 * In every other case, the manager is re-enabled at once and nothing is recorded.
 */
package app.feedback;

import app.io2.FileAccess;

import android.app.Activity;

import toolkit.ActivityRunner;

class RunCallback implements ActivityRunner.Task {
    final RatingClickHandler ratingClickHandler;
    final int rating;

    RunCallback(RatingClickHandler ratingClickHandler, int rating) {
        this.ratingClickHandler = ratingClickHandler;
        this.rating = rating;
    }

    @Override
    public void onRun(Activity a, int requestCode) {
        Runnable r = new RetryRunnable(RunCallback.this);
        if (FileAccess.hasStoragePermission(a)) {
            if (VersionChecker.getInstance().getVersionCode() >= 44) {
                ratingClickHandler.feedbackManager.recordFeedbackState(ratingClickHandler.feedbackKey, rating);
                ActivityRunner.scheduleDelayed(a.getApplication(), a.getClass(), r, ActivityRunner.WHEN_RESUMED, 500L);
            } else {
                r.run();
            }
        } else {
            r.run();
        }
    }
}
