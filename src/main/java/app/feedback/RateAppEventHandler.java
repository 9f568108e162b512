/*
 * Listens on the event bus to decide when to invite the user to rate the app. It stores the reason
 * in rateTrigger and registers RateAppLifecycleCallbacks so the invitation appears on a later
 * resumed activity. Two events can set the trigger: a test that ends with a high enough score, or
 * a qxt import with no errors and enough items. The first event also registers StateResetListener
 * with QRunner, which clears score-based triggers whenever a new test starts.
 */
package app.feedback;

import app.dialog.AlertDialogFragment2;
import app.io2.ImportCallbacks;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import callbacks.ActivityLifecycleAdapter;

import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;

import java.util.Objects;

import toolkit.EventData;
import events.EventBus;

class RateAppEventHandler implements EventBus.EventListener {
    final FeedbackManager feedbackManager;
    final Application application;
    /**
     * Result of the most recent Q&A import; the lifecycle callbacks read it to show the imported
     * item count.
     */
    ImportResult lastImportResult;
    /**
     * Copy sheet of the last scored test; StateResetListener sets it back to null when a test
     * starts.
     */
    CopySheet lastCopySheet;
    /**
     * One of play_qxt_import, complete_good_score or complete_perfect_score, or null when no
     * invitation is pending.
     */
    String rateTrigger;
    EventBus.EventListener chainedListener;
    final QRunner.StateListener stateListener;
    /**
     * Dialog last shown by the lifecycle callbacks; it is kept so a second invitation is not
     * opened while this one is still showing.
     */
    AlertDialogFragment2 rateDialog;
    /**
     * Main-thread handler on which the lifecycle callbacks post the delayed dialog display.
     */
    final Handler mainHandler;
    final ActivityLifecycleAdapter lifecycleListener;

    RateAppEventHandler(FeedbackManager feedbackManager, Application application) {
        this.feedbackManager = feedbackManager;
        this.application = application;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.stateListener = new StateResetListener(this);
        this.lifecycleListener = new RateAppLifecycleCallbacks(this);
    }

    @Override
    public boolean onEvent(String event, EventData args) {

        // One-time setup: the first event marks the chain as started and registers the state
        // listener, so later events skip the registration.
        if (chainedListener == null) {
            chainedListener = RateAppEventHandler.this;
            QRunner.getInstance().registerStateListener(stateListener);
        }

        AnalyticsLogger analyticsLogger = QcmMaker.getUserStorage();

        switch (event) {
            case "exercise.signal":
                String signalName = (String) args.getVariable(1);
                if ("test_end_scoring".equals(signalName)) {

                    // Any earlier armed invitation is disarmed first; it is registered again below
                    // only if this result qualifies.
                    application.unregisterActivityLifecycleCallbacks(lifecycleListener);

                    TestManager tm = (TestManager) args.getVariable(3);
                    if (tm != null) {
                        RemoteConfiguration.Communication communication = feedbackManager.getRemoteConfig().getCommunication();
                        lastCopySheet = tm.getTestCopySheet();
                        // Only a test whose current state equals 6 is evaluated; any other state
                        // leaves the trigger as it was.
                        if (tm.getCurrentTestState() == 6) {
                            double v = lastCopySheet.getScore().successRatio();
                            // The success ratio is compared with the remote threshold. With a
                            // threshold of 0.8, a ratio of 0.85 qualifies and 0.75 does not.
                            if (v >= communication.getRequiredScoreRatioForRateAppInvitation()) {
                                DemoDeployer previousActivityDemoDeployer = QcmMaker.getInstance().previousActivityClass();
                                // Every condition must hold: a previous-activity deployer exists,
                                // the questionnaire is not a demo, enough sheets were completed,
                                // and the user has played both modes if the remote config requires
                                // it.
                                if (previousActivityDemoDeployer != null
                                        && !previousActivityDemoDeployer.isDemoId(lastCopySheet.getQuestionnaireId())
                                        && lastCopySheet.getSheetCount() >= communication.getRequiredTestExerciseCountForRateAppInvitation()
                                        && (!communication.isFullPlayModeDiscoveryRequiredForRateAppInvitation() || analyticsLogger.hasPlayedBothModes())) {

                                    // Only an exact ratio of 1.0 counts as perfect; any lower
                                    // ratio that passed the threshold counts as good.
                                    rateTrigger = v == 1D
                                            ? "complete_perfect_score"
                                            : "complete_good_score";

                                    application.registerActivityLifecycleCallbacks(lifecycleListener);

                                    Monetizer.markAdDisplayed();
                                }
                            }
                        }
                    }
                } else if ("test_request_cancellation".equals(signalName)) {
                    // A cancelled test also disarms the callbacks. Only the import trigger re-arms
                    // them, and only when the event carries the exercise activity at position 4.
                    application.unregisterActivityLifecycleCallbacks(lifecycleListener);
                    if (Objects.equals(rateTrigger, "play_qxt_import")) {
                        ExerciseActivity ea = (ExerciseActivity) args.getVariable(4);
                        if (ea != null) {
                            application.registerActivityLifecycleCallbacks(lifecycleListener);

                            Monetizer.markAdDisplayed();
                        }
                    } else if (Objects.equals(rateTrigger, "complete_perfect_score")
                            || Objects.equals(rateTrigger, "complete_good_score")) {
                        // Score-based triggers are kept, but the callbacks stay unregistered, so
                        // this cancellation does not lead to their dialog.
                        Monetizer.markAdDisplayed();
                    }
                }
                break;
            case "q_and_a_import_completed":
                // Arguments are read by position: 0 is the import result, 1 the error report and 2
                // the source kind.
                ImportResult importResult = (ImportResult) args.getVariable(0);
                ImportCallbacks.ErrorReport itemCallback = (ImportCallbacks.ErrorReport) args.getVariable(1);
                String question_sheet_source_kind = (String) args.getVariable(2);
                lastImportResult = importResult;

                // Only a qxt import with a null or empty error report can set the trigger, but
                // lastImportResult is updated for every import.
                if (Objects.equals(question_sheet_source_kind, "qxt") && (itemCallback == null || itemCallback.isEmpty())) {
                    RemoteConfiguration.Communication communication = feedbackManager.getRemoteConfig().getCommunication();
                    // The content length must reach the remote minimum; for example, 30 items
                    // against a minimum of 20 qualifies.
                    if (lastImportResult.contentLength() >= communication.getRequiredImportQAndACountForRateAppInvitation()
                            && (!communication.isFullPlayModeDiscoveryRequiredForRateAppInvitation() || analyticsLogger.hasPlayedBothModes())) {

                        // The callbacks are not registered here; in this handler, the import
                        // trigger is armed only when a later test is cancelled.
                        rateTrigger = "play_qxt_import";
                    }
                }
                break;
        }

        return false;
    }
}
