package com.quasatro.core.engines;

import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Callback;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.CopySheetUtils;
import com.quasatro.core.utils.UriKeyPair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one test at a time: prepares it from a package uri in the background, then starts,
 * pauses, resumes, resets and finishes it through its TestManager. Listeners hear of each step on
 * the main thread, in their order; one answering true stops the event there, and the
 * EventDispatchCanceledListeners are told which event it was.
 */
public class QRunner {
    public static final int EVENT_PREPARE = 0;
    public static final int EVENT_PREPARED = 1;
    public static final int EVENT_START = 2;
    public static final int EVENT_RESET = 3;
    public static final int EVENT_FINISH = 4;
    public static final int EVENT_CANCEL = 5;
    public static final int EVENT_PAUSE = 6;
    public static final int EVENT_RESUME = 7;
    public static final int EVENT_TIME_TICK = 8;
    public static final int EVENT_TIME_OUT = 9;
    public static final int EVENT_EXERCISE_CHANGED = 10;

    static final long TICK_MILLIS = 1000;

    /**
     * Reads the package at the pair's uri and opens its encryption protection with the pair's
     * key.
     */
    public static final Decoder<QPackage, UriKeyPair> DEFAULT_URI_DECODER = pair -> {
        QcmFile file = Quasatro.read(pair.uri);
        if (file.isEncryptionProtected() && !file.isEncryptionProtectionOpened()
                && (pair.key == null || !file.openEncryptionProtection(pair.key)))
            throw new SecurityManager.EncryptionException(file.getConfig().getEncryptionAlgorithm(),
                    new SecurityManager.SecurityException("The package " + pair.uri + " can't be opened without its reading password"));
        return file;
    };

    public static final Decoder<Questionnaire, QPackage> DEFAULT_QUESTIONNAIRE_LOADER = QPackage::getQuestionnaire;

    static QRunner instance;

    final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    final List<EventDispatchCanceledListener> canceledListeners = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService executor = Executors.newSingleThreadExecutor(Quasatro::daemon);
    final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (testManager != null)
                testManager.tick(TICK_MILLIS);
            if (clockRunning)
                handler.postDelayed(this, TICK_MILLIS);
        }
    };
    boolean clockRunning;
    Decoder<Questionnaire, QPackage> questionnaireLoader = DEFAULT_QUESTIONNAIRE_LOADER;
    QPackage lastRunQPackage;
    TestManager testManager;
    UriKeyPair lastRunSource;
    int preparation;

    QRunner() {
    }

    public static synchronized QRunner getInstance() {
        if (instance == null)
            instance = new QRunner();
        return instance;
    }

    public void registerStateListener(StateListener listener) {
        registerStateListener(listener, listeners.size());
    }

    /**
     * index places the listener among the others (0 hears first).
     */
    public void registerStateListener(StateListener listener, int index) {
        if (listener == null || listeners.contains(listener))
            return;
        listeners.add(Math.max(0, Math.min(index, listeners.size())), listener);
    }

    public void unregisterStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void registerEventDispatchCanceledListener(EventDispatchCanceledListener listener) {
        if (listener != null && !canceledListeners.contains(listener))
            canceledListeners.add(listener);
    }

    public void unregisterEventDispatchCanceledListener(EventDispatchCanceledListener listener) {
        canceledListeners.remove(listener);
    }

    interface Dispatch {
        boolean to(StateListener listener);
    }

    /**
     * Tells the listeners on the main thread.
     */
    void dispatch(int event, Dispatch dispatch) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> dispatch(event, dispatch));
            return;
        }
        for (StateListener listener : listeners) {
            if (dispatch.to(listener)) {
                for (EventDispatchCanceledListener canceledListener : canceledListeners)
                    canceledListener.onEventDispatchCanceled(event);
                return;
            }
        }
    }

    /**
     * Uses loader to take the questionnaire of the packages prepared from now on.
     */
    public void useQuestionnaireLoader(Decoder<Questionnaire, QPackage> loader) {
        this.questionnaireLoader = loader != null ? loader : DEFAULT_QUESTIONNAIRE_LOADER;
    }

    /**
     * Reads the package at uri (through decoder, the default one when null) in the background
     * and makes its test: the one a copy sheet recorded when one is given. onPrepared gets the
     * package; the listeners get onRunnerPrepare before and onRunnerPrepared after.
     */
    public void prepareAsync(String uri, String password, Test.ExerciseSubmissionType submissionType, CopySheet copySheet,
                             Decoder<QPackage, UriKeyPair> decoder, Callback<QPackage> onPrepared) {
        release();
        dispatch(EVENT_PREPARE, l -> l.onRunnerPrepare(uri));
        final Decoder<QPackage, UriKeyPair> packageDecoder = decoder != null ? decoder : DEFAULT_URI_DECODER;
        final Decoder<Questionnaire, QPackage> loader = questionnaireLoader;
        final UriKeyPair source = new UriKeyPair(uri, password);
        final int run = preparation;
        executor.execute(() -> {
            QPackage qPackage = null;
            try {
                qPackage = packageDecoder.decode(source);
                Questionnaire questionnaire = loader.decode(qPackage);
                Test test = copySheet != null ? CopySheetUtils.restoreAsTest(copySheet, copyOf(questionnaire))
                        : new Test(questionnaire, submissionType, null);
                final QPackage prepared = qPackage;
                handler.post(() -> {
                    if (run == preparation)
                        onPrepared(source, prepared, test, onPrepared);
                });
            } catch (Throwable error) {
                final QPackage target = qPackage;
                handler.post(() -> {
                    if (run == preparation)
                        dispatch(EVENT_PREPARED, l -> l.onRunnerPrepared(new PrepareResult(target, error)));
                });
            }
        });
    }

    void onPrepared(UriKeyPair source, QPackage qPackage, Test test, Callback<QPackage> onPrepared) {
        lastRunSource = source;
        lastRunQPackage = qPackage;
        testManager = new TestManager(this, qPackage, test);
        if (onPrepared != null)
            onPrepared.onComplete(qPackage);
        dispatch(EVENT_PREPARED, l -> l.onRunnerPrepared(new PrepareResult(qPackage, null)));
    }

    /**
     * Restoring a copy sheet narrows the qcms it is given: it gets copies, the package keeps its
     * own.
     */
    static Questionnaire copyOf(Questionnaire questionnaire) {
        List<Qcm> qcms = new ArrayList<>();
        for (Qcm qcm : questionnaire.getQcms())
            qcms.add(qcm.copy());
        return new Questionnaire(questionnaire.getSummary(), qcms);
    }

    public boolean isPrepared() {
        return testManager != null;
    }

    public QPackage getLastRunQPackage() {
        return lastRunQPackage;
    }

    public TestManager getTestManager() {
        return testManager;
    }

    public boolean start() {
        return isPrepared() && testManager.start(false);
    }

    /**
     * Starts the prepared test; Test.STATE_PAUSED starts it paused.
     */
    public boolean start(int state) {
        return isPrepared() && testManager.start(state == Test.STATE_PAUSED);
    }

    public void pause() {
        if (isPrepared())
            testManager.pause();
    }

    public void resume() {
        if (isPrepared())
            testManager.resume();
    }

    public boolean isRunning() {
        return isPrepared() && testManager.isTestRunning();
    }

    public boolean isPaused() {
        return isPrepared() && testManager.isPaused();
    }

    void startClock() {
        if (clockRunning)
            return;
        clockRunning = true;
        handler.postDelayed(clock, TICK_MILLIS);
    }

    void stopClock() {
        clockRunning = false;
        handler.removeCallbacks(clock);
    }

    /**
     * Stops the clock and lets the test go; the last run package is kept.
     */
    public void release() {
        stopClock();
        preparation++;
        testManager = null;
    }

    /**
     * Writes what restoreInstanceState needs to bring the test back: its source, its copy sheet
     * and whether it had started.
     */
    public void saveInstanceState(Bundle state) {
        if (!isPrepared() || lastRunSource == null)
            return;
        state.put("quasatro_runner_uri", lastRunSource.uri);
        state.put("quasatro_runner_key", lastRunSource.key);
        state.put("quasatro_runner_copy_sheet", testManager.getTestCopySheet().toString());
        state.put("quasatro_runner_started", testManager.wasTestStarted());
    }

    /**
     * Prepares again the test saveInstanceState wrote, with its answers, time and state; start()
     * goes on with it.
     */
    public void restoreInstanceState(Bundle state) {
        String uri = state.getString("quasatro_runner_uri");
        if (uri == null)
            return;
        try {
            UriKeyPair source = new UriKeyPair(uri, state.getString("quasatro_runner_key"));
            QPackage qPackage = DEFAULT_URI_DECODER.decode(source);
            Test test = CopySheetUtils.restoreAsTest(CopySheet.from(state.getString("quasatro_runner_copy_sheet")), copyOf(questionnaireLoader.decode(qPackage)));
            onPrepared(source, qPackage, test, null);
        } catch (Exception e) {
            dispatch(EVENT_PREPARED, l -> l.onRunnerPrepared(new PrepareResult(null, e)));
        }
    }

    /**
     * What preparing gave: the package, or the error that stopped it.
     */
    public static class PrepareResult {
        final QPackage target;
        final Throwable error;

        public PrepareResult(QPackage target, Throwable error) {
            this.target = target;
            this.error = error;
        }

        public QPackage getTarget() {
            return target;
        }

        public Throwable getError() {
            return error;
        }

        public boolean hasError() {
            return error != null;
        }
    }

    /**
     * Hears the steps of a run; answering true keeps the later listeners from hearing it.
     */
    public interface StateListener {
        boolean onRunnerPrepare(String uri);

        boolean onRunnerPrepared(PrepareResult result);

        boolean onStartRunning(QPackage qPackage, Test test);

        boolean onResetRunner(QPackage qPackage, Test test);

        boolean onRunnerPaused(QPackage qPackage, Test test);

        boolean onRunnerResume(QPackage qPackage, Test test);

        boolean onRunnerTimeTick(QPackage qPackage, Test test);

        boolean onRunningTimeOut(QPackage qPackage, Test test);

        boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index);

        boolean onRunCanceled(QPackage qPackage, Test test);

        boolean onFinishRunning(QPackage qPackage, Test test);
    }

    /**
     * A StateListener that lets every step pass but those it overrides.
     */
    public interface DefaultStateListener extends StateListener {
        default boolean onRunnerPrepare(String uri) {
            return false;
        }

        default boolean onRunnerPrepared(PrepareResult result) {
            return false;
        }

        default boolean onStartRunning(QPackage qPackage, Test test) {
            return false;
        }

        default boolean onResetRunner(QPackage qPackage, Test test) {
            return false;
        }

        default boolean onRunnerPaused(QPackage qPackage, Test test) {
            return false;
        }

        default boolean onRunnerResume(QPackage qPackage, Test test) {
            return false;
        }

        default boolean onRunnerTimeTick(QPackage qPackage, Test test) {
            return false;
        }

        default boolean onRunningTimeOut(QPackage qPackage, Test test) {
            return false;
        }

        default boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index) {
            return false;
        }

        default boolean onRunCanceled(QPackage qPackage, Test test) {
            return false;
        }

        default boolean onFinishRunning(QPackage qPackage, Test test) {
            return false;
        }
    }

    /**
     * Told when a listener stopped an event (by its EVENT_ number).
     */
    public interface EventDispatchCanceledListener {
        void onEventDispatchCanceled(int eventType);
    }
}
