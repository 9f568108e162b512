/*
 * Moves the quiz on after a correction: the overlay fades out, then the test resumes, the
 * countdown restarts, and the pager flips after 300 ms, or the test finishes on the last page.
 */
package com.android.quasatro.exercise.activities;

import promise.Promise;

import com.quasatro.core.engines.TestManager;

class ResumeQuizRunnable implements Runnable {
    final QuizActivity quizActivity;

    ResumeQuizRunnable(QuizActivity activity) {
        quizActivity = activity;
    }

    private void flipPage() {
        quizActivity.pageFlipper.flipNext();
    }

    private void resumeTest(final TestManager manager, Promise.PromiseResult p) {
        manager.resume();
        quizActivity.remainingTime = quizActivity.timePerExercise;

        if (quizActivity.timePerExercise > 0L) {
            // The extra millisecond delays the expiry check by one tick: 2000 becomes 2001, 1001
            // and 1, and only -999 triggers it.
            quizActivity.remainingTime += 1L;
        } else {
            quizActivity.remainingTime = 0L;
        }

        quizActivity.handler.postDelayed(quizActivity.stopProgressRunnable, 100L);
        ResumeQuizRunnable self = this;
        if (quizActivity.getCurrentPageIndex() >= quizActivity.getPageCount() - 1) {
            manager.finishCurrentTest();
        } else {
            quizActivity.handler.postDelayed(() -> self.flipPage(), 300L);
        }
    }

    @Override
    public void run() {
        final TestManager manager = quizActivity.getTestManager();
        ResumeQuizRunnable self = this;
        if (manager == null) {
            return;
        }
        quizActivity.fadeOut().onFinally(given -> self.resumeTest(manager, given));
    }
}
