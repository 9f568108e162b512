/*
 * Deferred step of UsefulnessCallback that opens the feedback prompt on the callback's activity.
 * Any exception is printed and swallowed, so a failing prompt does not escape the main-thread
 * post.
 */
package app.feedback;

class DelayedRunnable implements Runnable {
    final UsefulnessCallback usefulnessCallback;

    DelayedRunnable(UsefulnessCallback usefulnessCallback) {
        this.usefulnessCallback = usefulnessCallback;
    }

    @Override
    public void run() {
        try {
            this.usefulnessCallback.feedbackManager.showFeedbackPrompt(this.usefulnessCallback.activity);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
}
