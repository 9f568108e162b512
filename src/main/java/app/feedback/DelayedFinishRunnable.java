/*
 * Runnable that RunOrWaitCallback posts with an 800 ms delay; it re-enables the rating handler's
 * manager, which was disabled just before the rating was recorded.
 */
package app.feedback;

class DelayedFinishRunnable implements Runnable {
    final RunOrWaitCallback runOrWaitCallback;

    DelayedFinishRunnable(RunOrWaitCallback runOrWaitCallback) {
        this.runOrWaitCallback = runOrWaitCallback;
    }

    @Override
    public void run() {
        this.runOrWaitCallback.ratingClickHandler.manager.setEnabled(true);
    }
}
