/*
 * Robolectric tests of the QRunner singleton, watched through a recorder StateListener that logs
 * each callback name into events and always returns false. prepare registers the recorder and
 * calls prepareAsync. It then sleeps and idles the main looper until onRunnerPrepared stores the
 * result, or until its rounds run out. The tests check the order of events over a whole run, a
 * timeout whose finish event is stopped by a listener returning true, and a protected package
 * given the wrong password. The recorder is unregistered and the runner released after each test,
 * so nothing carries over.
 */
package com.quasatro.core.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.maker.QuizFiles;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRunnerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The one shared instance from getInstance; release in the After method returns it to its
     * initial state for the next test.
     */
    final QRunner runner = QRunner.getInstance();
    final List<String> events = new ArrayList<>();
    /**
     * Event ids handed to the dispatch-canceled listener.
     */
    final List<Integer> canceled = new ArrayList<>();
    /**
     * Set by the recorder when preparation ends and null until then; prepare resets it before each
     * call.
     */
    QRunner.PrepareResult prepared;

    /**
     * Returning false lets each event go on to the remaining listeners; the stopper in the timeout
     * test shows that returning true halts the event.
     */
    final QRunner.StateListener recorder = new QRunner.StateListener() {
        public boolean onRunnerPrepare(String uri) { events.add("prepare"); return false; }
        public boolean onRunnerPrepared(QRunner.PrepareResult result) { prepared = result; events.add("prepared"); return false; }
        public boolean onStartRunning(QPackage p, Test t) { events.add("start"); return false; }
        public boolean onResetRunner(QPackage p, Test t) { events.add("reset"); return false; }
        public boolean onRunnerPaused(QPackage p, Test t) { events.add("pause"); return false; }
        public boolean onRunnerResume(QPackage p, Test t) { events.add("resume"); return false; }
        public boolean onRunnerTimeTick(QPackage p, Test t) { events.add("tick"); return false; }
        public boolean onRunningTimeOut(QPackage p, Test t) { events.add("timeout"); return false; }
        public boolean onRunningExerciseChanged(QPackage p, Test t, Exercise e, int index) { events.add("exercise " + index); return false; }
        public boolean onRunCanceled(QPackage p, Test t) { events.add("cancel"); return false; }
        public boolean onFinishRunning(QPackage p, Test t) { events.add("finish"); return false; }
    };

    @After
    public void release() {
        runner.unregisterStateListener(recorder);
        runner.release();
    }

    String writePackage(long duration) throws Exception {
        QcmFile file = QuizFiles.twoQuestions(new File(folder.getRoot(), "run.qcm"), duration);
        // Every package is protected with "pw"; giving anything else to prepare fails.
        file.protect("pw");
        file.save();
        return file.getUriString();
    }

    void prepare(String uri, String password) throws Exception {
        prepared = null;
        runner.registerStateListener(recorder);
        List<QPackage> onPrepared = new ArrayList<>();
        // onPrepared receives the prepared package, which is then compared with the result's
        // target.
        runner.prepareAsync(uri, password, Test.ExerciseSubmissionType.simultaneously, null, null, onPrepared::add);
        // Up to 500 rounds of a 10 ms sleep plus a looper idle, about 5 s in all, stopping as soon
        // as the recorder has the result.
        for (int i = 0; i < 500 && prepared == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (prepared != null && !prepared.hasError())
            assertSame(prepared.getTarget(), onPrepared.get(0));
    }

    @org.junit.Test
    public void aTestRunsThroughItsStatesAndTellsItsListeners() throws Exception {
        // A 60000 ms test.
        prepare(writePackage(60000), "pw");
        assertFalse(prepared.hasError());
        assertTrue(runner.start());
        TestManager manager = runner.getTestManager();
        assertTrue(manager.isTestRunning());
        assertEquals(2, manager.getCurrentTest().getExerciseCount());

        // Three virtual seconds leave 57000 ms and record three ticks, one per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(57000, manager.getTestTimeLeft());
        runner.pause();
        // While paused, the clock does not move, and no ticks are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(57000, manager.getTestTimeLeft());
        assertTrue(runner.isPaused());
        runner.resume();
        // Selecting exercise 1 records "exercise 1", and ticking its first answer yields one
        // success after finishing.
        manager.selectExercise(1);
        manager.getCurrentTest().getExercises().get(1).getAnswer(0).setTruth(true);
        assertTrue(manager.finishCurrentTest());
        assertFalse(manager.isTestRunning());
        assertEquals(Test.STATE_FINISHED, manager.getCurrentTestState());
        assertEquals(1, manager.getTestCopySheet().getRating().getSuccessCount());

        // resetTest(true) starts the test running again and clears the ticked answer, recording
        // "reset".
        manager.resetTest(true);
        assertTrue(manager.isTestRunning());
        assertFalse(manager.getCurrentTest().getExercises().get(1).getAnswer(0).getTruth());
        assertEquals(List.of("prepare", "prepared", "start", "tick", "tick", "tick", "pause", "resume", "exercise 1", "finish", "reset"), events);
    }

    @org.junit.Test
    public void aTimedTestTimesOutAndAListenerMayStopAnEvent() throws Exception {
        // A 2000 ms test: the five virtual seconds give two ticks and then a timeout.
        prepare(writePackage(2000), "pw");
        QRunner.StateListener stopper = new QRunner.DefaultStateListener() {
            @Override
            public boolean onFinishRunning(QPackage qPackage, Test test) {
                return true;
            }
        };
        // Registered with 0 as the second argument, the stopper sees the finish event before the
        // recorder, so "finish" never reaches events and EVENT_FINISH is reported as canceled.
        runner.registerStateListener(stopper, 0);
        QRunner.EventDispatchCanceledListener canceledListener = canceled::add;
        runner.registerEventDispatchCanceledListener(canceledListener);
        try {
            runner.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(runner.getTestManager().isTestTimeOut());
            assertEquals(List.of("prepare", "prepared", "start", "tick", "tick", "timeout"), events);
            assertEquals(List.of(QRunner.EVENT_FINISH), canceled);
        } finally {
            runner.unregisterStateListener(stopper);
            runner.unregisterEventDispatchCanceledListener(canceledListener);
        }
    }

    @org.junit.Test
    public void aProtectedPackageIsNotPreparedWithoutItsPassword() throws Exception {
        // With the wrong password, preparation reports an error, no test manager exists, and start
        // refuses.
        prepare(writePackage(0), "wrong");
        assertTrue(prepared.hasError());
        assertNull(runner.getTestManager());
        assertFalse(runner.start());
    }
}
