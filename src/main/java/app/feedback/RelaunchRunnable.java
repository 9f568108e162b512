/*
 * Delayed step of the no-permission path in RunOrWaitCallback. It schedules the given task again
 * for the next resume of the activity's class, so the task retries the next time that screen
 * resumes.
 */
package app.feedback;

import android.app.Activity;

import toolkit.ActivityRunner;

class RelaunchRunnable implements Runnable {
    final RunOrWaitCallback runOrWaitCallback;
    final Activity activity;
    final ActivityRunner.Task callback;

    RelaunchRunnable(RunOrWaitCallback runOrWaitCallback, Activity activity, ActivityRunner.Task callback) {
        this.runOrWaitCallback = runOrWaitCallback;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        ActivityRunner.schedule(this.activity.getApplication(), this.activity.getClass(), this.callback, ActivityRunner.WHEN_RESUMED);
    }
}
