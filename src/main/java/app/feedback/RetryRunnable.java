/*
 * Re-enables the rating handler's manager; RunCallback runs it either at once or 500 ms later.
 */
package app.feedback;

class RetryRunnable implements Runnable {
    final RunCallback runCallback;

    RetryRunnable(RunCallback runCallback) {
        this.runCallback = runCallback;
    }

    @Override
    public void run() {
        runCallback.ratingClickHandler.manager.setEnabled(true);
    }
}
