package com.quasatro.core.engines;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the test of a QRunner: its state (created, running, paused, then finished, aborted or
 * timed out), its clock and its current exercise; each change goes to the runner's listeners.
 */
public class TestManager {
    final QRunner runner;
    final QPackage qPackage;
    Test test;
    int currentIndex;
    boolean started;

    TestManager(QRunner runner, QPackage qPackage, Test test) {
        this.runner = runner;
        this.qPackage = qPackage;
        this.test = test;
    }

    public Test getCurrentTest() {
        return test;
    }

    public int getCurrentTestState() {
        return test.state;
    }

    /**
     * The copy sheet of the test as it stands.
     */
    public CopySheet getTestCopySheet() {
        return test.getCopySheet();
    }

    public long getTestTimeLeft() {
        return test.getTimeLeft();
    }

    public boolean wasTestStarted() {
        return started;
    }

    public boolean isTestRunning() {
        return started && (test.state == Test.STATE_RUNNING || test.state == Test.STATE_PAUSED);
    }

    public boolean isPaused() {
        return test.state == Test.STATE_PAUSED;
    }

    public boolean isTestAborted() {
        return test.state == Test.STATE_ABORTED;
    }

    public boolean isTestTimeOut() {
        return test.state == Test.STATE_TIME_OUT;
    }

    /**
     * Starts the test (once); paused asks for it to start paused.
     */
    boolean start(boolean paused) {
        if (started)
            return isTestRunning();
        if (test.state != Test.STATE_CREATED && test.state != Test.STATE_RUNNING && test.state != Test.STATE_PAUSED)
            return false;
        started = true;
        boolean wasPaused = test.state == Test.STATE_PAUSED;
        test.state = Test.STATE_RUNNING;
        runner.startClock();
        runner.dispatch(QRunner.EVENT_START, l -> l.onStartRunning(qPackage, test));
        if (paused || wasPaused)
            pause();
        return true;
    }

    public void pause() {
        if (!isTestRunning() || isPaused())
            return;
        test.state = Test.STATE_PAUSED;
        runner.stopClock();
        runner.dispatch(QRunner.EVENT_PAUSE, l -> l.onRunnerPaused(qPackage, test));
    }

    public void resume() {
        if (!isTestRunning() || !isPaused())
            return;
        test.state = Test.STATE_RUNNING;
        runner.startClock();
        runner.dispatch(QRunner.EVENT_RESUME, l -> l.onRunnerResume(qPackage, test));
    }

    /**
     * Hands the test in; false when it was not running.
     */
    public boolean finishCurrentTest() {
        if (!isTestRunning())
            return false;
        test.state = Test.STATE_FINISHED;
        runner.stopClock();
        runner.dispatch(QRunner.EVENT_FINISH, l -> l.onFinishRunning(qPackage, test));
        return true;
    }

    public void abortCurrentTest() {
        if (!isTestRunning())
            return;
        test.state = Test.STATE_ABORTED;
        runner.stopClock();
        runner.dispatch(QRunner.EVENT_CANCEL, l -> l.onRunCanceled(qPackage, test));
    }

    /**
     * One second of running time; at the end of a timed test it times out and is handed in.
     */
    void tick(long millis) {
        if (test.state != Test.STATE_RUNNING)
            return;
        test.spendTime(millis);
        runner.dispatch(QRunner.EVENT_TIME_TICK, l -> l.onRunnerTimeTick(qPackage, test));
        if (!test.isInfinite() && test.getTimeLeft() <= 0) {
            test.state = Test.STATE_TIME_OUT;
            runner.stopClock();
            runner.dispatch(QRunner.EVENT_TIME_OUT, l -> l.onRunningTimeOut(qPackage, test));
            runner.dispatch(QRunner.EVENT_FINISH, l -> l.onFinishRunning(qPackage, test));
        }
    }

    public void selectExercise(int index) {
        if (index < 0 || index >= test.getExerciseCount())
            return;
        currentIndex = index;
        final Exercise exercise = test.getExercises().get(index);
        runner.dispatch(QRunner.EVENT_EXERCISE_CHANGED, l -> l.onRunningExerciseChanged(qPackage, test, exercise, index));
    }

    public Test resetTest() {
        return resetTest(true);
    }

    public Test resetTest(boolean shuffle) {
        return resetTest(shuffle, null, false);
    }

    /**
     * Starts the test again. With retry and a selector, the same test goes on with the
     * selected qcms' exercises cleared; otherwise a new test is made of the selected qcms (all of
     * them without selector), shuffled under the config when asked.
     */
    public Test resetTest(boolean shuffle, Decoder<List<Qcm>, Questionnaire> selector, boolean retry) {
        runner.stopClock();
        if (retry && selector != null) {
            List<String> signatures = new ArrayList<>();
            try {
                for (Qcm qcm : selector.decode(test.getQuestionnaire()))
                    signatures.add(qcm.getSignature());
            } catch (Exception e) {
                if (test.state == Test.STATE_RUNNING)
                    runner.startClock();
                throw new IllegalArgumentException("Unable to select the exercises to retry", e);
            }
            for (Exercise exercise : test.getExercises()) {
                if (signatures.contains(exercise.getQcmSignature()))
                    exercise.reset();
            }
            test.timeLeft = test.isInfinite() ? 0 : test.getQuestionnaireConfig().getDuration();
        } else {
            Test previous = test;
            test = new Test(previous.getOriginalQuestionnaire(), previous.getSubmissionType(), selector, shuffle);
            test.putExtras(previous.getExtras());
        }
        currentIndex = 0;
        started = true;
        test.state = Test.STATE_RUNNING;
        runner.startClock();
        runner.dispatch(QRunner.EVENT_RESET, l -> l.onResetRunner(qPackage, test));
        return test;
    }
}
