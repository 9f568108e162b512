/*
 * Cancels the given ActivityRunner task. RunOrWaitCallback schedules this for when its activity is
 * left and passes itself as the task, which drops its own pending resume run.
 */
package app.feedback;

import toolkit.ActivityRunner;

class ResetCallbackRunnable implements Runnable {
    final RunOrWaitCallback runOrWaitCallback;
    final ActivityRunner.Task callback;

    ResetCallbackRunnable(RunOrWaitCallback runOrWaitCallback, ActivityRunner.Task callback) {
        this.runOrWaitCallback = runOrWaitCallback;
        this.callback = callback;
    }
    @Override
    public void run() {
        ActivityRunner.cancel(this.callback);
    }
}
