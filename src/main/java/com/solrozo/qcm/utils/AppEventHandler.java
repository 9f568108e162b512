/*
 * Turns app activity into analytics calls on an AnalyticsLogger. install builds the single handler
 * and register hooks it into QRunner test-run callbacks, EventBus signals, editor and play launch
 * requests, purchase connectivity callbacks, the app's start/stop state and, once billing has
 * initialized, the billing task executor. Most callbacks just map an event to one logger call.
 * Screens are tracked with chained ActivityWatcher watches: wait for the activity to be created,
 * then paused, then check isFinishing, and if it is not finishing wait for it to resume and watch
 * for the next pause. The boolean results of these callbacks are always false here.
 */
package com.solrozo.qcm.utils;

import play.PlayRequest;

import app.callback.ExerciseHost;
import promise.Promise;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import app.dialog.AlertDialogFragment2;
import app.editor.PremiumSessionControl;
import premium.Sessions;

import com.android.qmaker.core.app.editor.EditRequest;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;

import java.util.Objects;

import ui.progress.CircularProgressController;
import listeners.ProcessListener;
import toolkit.ActivityWatcher;
import uitools.PurchaseCallbacks;
import events.EventBus;
import toolkit.EventData;

/**
 * Listens to three sources at once. QRunner supplies test-run states, EventBus supplies named
 * signals, and QSystem events are accepted but ignored.
 */
public class AppEventHandler implements QRunner.StateListener, EventBus.EventListener, QSystem.EventListener {
    /**
     * install sets this before register runs, because register hands this static field, not this,
     * to QRunner and EventBus.
     */
    static AppEventHandler instance;
    /**
     * Receives every analytics call made by this class. It is set once, in the constructor.
     */
    AnalyticsLogger host;

    /***
     * When the editor is launched, count its questions so that the number added can be logged once it closes.
     * When the project viewer is launched, log its opening.
     ***/
    private final EditRequest.OnLaunchListener editorListener = new EditRequest.OnLaunchListener() {
        // Returns false after only queueing work through request.post. The component check
        // therefore runs inside the posted Runnable rather than during onLaunch itself.
        @Override
        public boolean onLaunch(final EditRequest.LaunchRequest request) {
            request.post(new Runnable() {
                @Override
                public void run() {

                    // An intent with no explicit component gives null here. Objects.equals then
                    // matches neither branch, so nothing is logged.
                    String componentName = request.getIntent().getComponent() != null ? request.getIntent().getComponent().getClassName() : null;

                    if (Objects.equals(componentName, EditorActivity.class.getName()))
                        countEditorQcms();
                    else if (Objects.equals(componentName, ProjectViewerActivity.class.getName()))
                        host.logOpenProjectEditor(request.getProject());

                }
            });

            return false;
        }
    };
    /**
     * Registered on the billing executor by sendUsageReport, so it only hears about tasks once
     * billing is connected. Only purchase launch-flow tasks are logged. Argument 1 holds the SKU
     * id and argument 2 its type, and they are passed to logPurchaseFlow type first, together with
     * the task's final state.
     */
    ProcessListener processListener = new ProcessListener() {
        @Override
        public void onProcessFinished(processing.Promise task,  String queueName) {

            if(task instanceof BillingManager.LaunchFlowTask){


                String skuId = task.getArguments().getString(1);
                String skuType  = task.getArguments().getString(2);

                QcmMaker.getUserStorage().logPurchaseFlow(skuType, skuId, task.getState());
            }

        }
    };
    /**
     * Measures how long the app stays started. t0 is null until the first start, so a stop that
     * arrives before any start adds nothing.
     */
    private final QcmMaker.StateListener usageListener = new QcmMaker.StateListener(){
        Long t0;
        @Override
        public void onStateChanged(boolean isStarted) {

            if(!isStarted && t0 != null){
                // Example: a start at 1000 ms and a stop at 61000 ms add 60000 ms to both the
                // total and the per-install counters.
                long dt = System.currentTimeMillis() - t0;
                host.addToCounter("total_usage_time", dt);
                host.addToCounter("install_usage_time", dt);
            }
            else if(isStarted){
                // Each start overwrites t0, so two starts in a row measure only from the second
                // one.
                t0 = System.currentTimeMillis();
            }
        }
    };
    /**
     * Watches exercise and quiz launches so the exit from them can be logged, and logs previewer
     * openings directly.
     */
    private final PlayRequest.LaunchListener launchListener = new PlayRequest.LaunchListener() {
        @Override
        public boolean onLaunch(final PlayRequest.Launch request) {

           request.post(new Runnable() {
               @Override
               public void run() {

                   String componentName = request.getIntent().getComponent().getClassName();

                   // Defaults to ExerciseActivity and switches to QuizActivity only for a quiz
                   // launch. This makes the watcher follow the class that was actually launched.
                   Class activityClass = ExerciseActivity.class;

                   if (componentName.equals(ExerciseActivity.class.getName()) || componentName.equals(QuizActivity.class.getName())) {

                       if ((componentName.equals(QuizActivity.class.getName())))
                           activityClass = QuizActivity.class;

                       watchActivityFinish(activityClass);
                   }
                   else if(componentName.equals(PreviewerActivity.class.getName()))
                       host.logOpenQuizPreview(request.getPackage());
               }
           });

            return false;
        }
    };
    /**
     * Registered with PurchaseCallbacks in register. It forwards each connectivity change to
     * onConnectivityChanged.
     */
    private final PurchaseCallbacks.RestoreCallback connectivityListener = connected -> AppEventHandler.this.onConnectivityChanged(connected);

    /**
     * Package-private; install is the only caller shown.
     */
    AppEventHandler(AnalyticsLogger analyticsLogger) {
        this.host = analyticsLogger;
    }

    /**
     * Runs when an exercise or quiz activity is created. It arms the pause watch for that class,
     * and any exception from arming it is swallowed.
     */
    private void retryActivityWatch(final Class editorClass, final Activity activity, int requestId) {

        try {
            watchActivity(editorClass);
        } catch (Exception ignored) {
            ignored.fillInStackTrace();
        }
    }

    @Override
    public void onEvent(QSystem system, int what, String domain, int arg, PayLoad payLoad) {}

    /**
     * Handles each signal on a new thread so the bus caller does not wait on logging. Any
     * exception from handleSignal is logged as an "analytic_signal" system error instead of
     * propagating.
     */
    @Override
    public boolean onEvent(final String signal,  final EventData args) {

        new Thread(){
            @Override
            public void run() {

                try {
                    handleSignal(signal, args);
                } catch (Exception e) {
                    host.logSystemErrorWithCause("analytic_signal", e);
                    e.printStackTrace();
                }

            }
        }.start();

        return false;
    }

    /**
     * Reads the signal's variables by position. Index 0 is the origin (or the ImportResult for
     * import signals), 1 the event name, 2 a dialog or error name, 3 a cause or payload, and 4
     * extra error information. After edit_error and edit_warning are logged, execution continues
     * into the generic event parsing below.
     */
    private void handleSignal( String signal,  EventData args) {

        if ("edit_error".equals(signal))
            host.logSystemErrorWithCause("" + args.getVariable(2, "unknown"), args.getVariable(3));
        else if ("edit_warning".equals(signal))
            host.logSystemWarningWithCause("" + args.getVariable(2, "unknown"), args.getVariable(3));
        else if ("q_and_a_import_completed".equals(signal) || "q_and_a_import_forced".equals(signal)) {
            // Import completion signals carry an ImportResult at index 0 and no event name, so
            // they return before that parsing.
            ImportResult result = (ImportResult) args.getVariable(0);
            host.logImportResult(result);
            return;
        }

        // When no origin string is given, the current activity's simple name is used, or "default"
        // when there is no activity.
        String event,
                eventOrigin = args.getStringVariable(0) != null ? args.getStringVariable(0) : getCurrentActivityName();

        if (args.isVariableDefined(1)) event = args.getStringVariable(1);
        else event = null;

        if(event == null) return;

        // Locked or encrypted edit cautions carry the affected QPackage at index 3.
        if ("caution_edit_locked".equals(event) || "caution_edit_encrypted".equals(event)) {

            QPackage qPackage = (QPackage) args.getVariable(3);

            host.logShowEditLocked(qPackage);
            return;
        }
        else if ("test_end_activity_detached".equals(event) || "test_end_progress_dialog_detached".equals(event) || "test_end_general_fail".equals(event) || event.startsWith("error_")) {
            Object errorInfo = args.isVariableDefined(4) ? args.getVariable(4) : null;
            host.logSystemErrorWithCause(event, errorInfo);
            if (!"error_qxt_validation".equals(event))
                return;
        }
        else if (event.startsWith("warning_")) {
            Object warnInfo = args.isVariableDefined(4) ? args.getVariable(4) : null;
            host.logSystemWarningWithCause(event, warnInfo);
            return;
        }

        switch (event) {
            case "error_qxt_validation": {
                // The dialog at index 2 gets a click hook. Pressing the positive button then logs
                // that the user ignored the invalid import.
                AlertDialogFragment2 dlg = (AlertDialogFragment2) args.getVariable(2);
                dlg.addButtonClickListener((d, which) -> AppEventHandler.this.onDialogPositive(d, which));
            }
            break;
            case "q_and_a_import_type_selected": {
                String qaType = args.getStringVariable(3);
                host.logImportSelected(qaType);
            }
            break;
            case "q_and_a_import_show_qxt_doc": {
                String origin = args.getStringVariable(2);
                // An "on_init" origin is logged as a system event. Every other origin, including
                // null, goes to logImportDoc.
                if(Objects.equals(origin, "on_init"))
                    host.logSystemEvent("q_a_qxt_doc_on_init");
                else host.logImportDoc(origin);
            }
            break;
            case "q_and_a_import_qxt_explanation":
                host.logImportExplain();
                host.logImportSelected("qxt");
                break;
            case "request_q_and_a_import":
                host.logShowImport(eventOrigin);
                break;

            case "test_exercise_spelling": {
                host.logExerciseSpeaking();
            }
            break;
            case "test_end_request_correction": {
                host.logTestCorrection(eventOrigin, getTestManager2());
            }
            break;
            case "test_end_request_review": {
                host.logReviewTestChoice(eventOrigin, getTestManager2());
            }
            break;

            // Logs how the obsolete-OS dialog is left. Cancelling logs 4, a button click logs the
            // button value as given, and a missing dialog logs 5 straight away.
            case "os_edit_obsolete":{
                AlertDialogFragment2 dialog = (AlertDialogFragment2) args.getVariable(2);
                if(dialog != null)  {
                    dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            host.logObsoleteOs(4);
                        }
                    });
                    dialog.addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                        @Override
                        public void onClick(AlertDialogFragment2 alertDialogFragment2, int button) {
                            host.logObsoleteOs(button);
                        }
                    });
                }
                else host.logObsoleteOs(5);
            }

            break;

            // Index 3 is read as a Throwable and index 4 as the error domain. The help-on-click
            // hook is added only for "qxt" failures that come with a dialog.
            case "q_and_a_import_failure": {
                String domain = args.getStringVariable(4);
                host.logImportError(args.getVariable(3, Throwable.class), domain);
                AlertDialogFragment2 dlg = (AlertDialogFragment2) args.getVariable(2);
                if(dlg != null && "qxt".equals(domain))
                    dlg.addButtonClickListener((d, which) -> onErrorDialogClick(d, which));
            }
            break;
            case "manage_prop_shortcut":
                host.logManagePropShortcut();
                break;
            case "apply_prop_shortcut":
                host.logApplyPropShortcut();
                break;
            case "request_edit_shortcut":
                host.logEditPropShortcut();
        }

        // correction and review both lead to the correcter screen
        if (event.equals("test_end_request_correction") || event.equals("test_end_request_review")) {

            // Example: a correction request while a QuizActivity is current logs "quiz_correcter".
            // Any other activity, or none at all, logs "exam_correcter".
            Activity activity = getCurrentActivity();
            host.logScreen(activity, (activity instanceof QuizActivity ? "quiz" : "exam")+"_correcter");
        }

    }

    /**
     * Waits for the editor to be created and records how many questions it already holds, counting
     * 0 when the editor reports it unedited. That baseline is handed to watchEditorClose, so that
     * the number of questions added can be worked out on exit.
     */
    private void countEditorQcms() {
        ActivityWatcher.watch(QcmMaker.getInstance(), EditorActivity.class, new ActivityWatcher.Callback() {
            int count = 0;

            @Override
            public void onRun(Activity activity, int requestId) {

                try {
                    EditorActivity editorInstance = (EditorActivity) activity;
                    count = editorInstance.isQcmUnedited() ? 0 : editorInstance.getQcmFile().getQcmCount();
                    watchEditorClose(count);

                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }

        }, ActivityWatcher.STATE_CREATED);
    }

    /**
     * Arms a pause watch whose callback decides in onActivityFinished whether the activity is
     * really leaving.
     */
    private void watchActivity(final Class activityClass) {
        ActivityWatcher.watch(QcmMaker.getInstance(), activityClass, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int requestId) {
                AppEventHandler.this.onActivityFinished(activityClass, activity, requestId);
            }
        }, ActivityWatcher.STATE_PAUSED);

    }

    /**
     * Starts the exercise chain. Creation leads to retryActivityWatch and then a pause watch;
     * onActivityFinished either logs the exit or waits for a resume, after which relaunchActivity
     * arms another pause watch.
     */
    private void watchActivityFinish(final Class activityClass) {

        ActivityWatcher.watch(QcmMaker.getInstance(), activityClass, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int requestId) {

                retryActivityWatch(activityClass, activity, requestId);
            }
        }, ActivityWatcher.STATE_CREATED);

    }

    /**
     * The editor counterpart of watchActivity. The baseline count travels through every re-arm so
     * the final difference stays correct.
     */
    private void watchEditorClose(final int count) {

        ActivityWatcher.watch(QcmMaker.getInstance(), EditorActivity.class, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int requestId) {
                AppEventHandler.this.onEditorClosed(count, activity, requestId);
            }
        }, ActivityWatcher.STATE_PAUSED);

    }

    private Activity getCurrentActivity() {
        return QcmMaker.getInstance().getCurrentActivity();
    }

    /**
     * Requires instance to be set, which install does first. QRunner and EventBus receive the
     * static instance, while the other registrations use this object's own listener fields.
     */
    private void register() {

        QRunner.getInstance().registerStateListener(instance, 0);
        // Subscribes to the named channels and signals. Signals outside this list reach
        // handleSignal only if they arrive through these subscriptions.
        EventBus.getInstance().register(instance, "editor.signal", "edit_warning", "edit_error", "exercise.signal", "q_and_a_import_completed");
        EditRequest.registerListener(editorListener);
        PlayRequest.register(launchListener);
        PurchaseCallbacks.register(QcmMaker.getInstance(), connectivityListener);
        QcmMaker.getInstance().addStateListener(usageListener);
        // The processListener hookup waits until billing initialization settles, whatever its
        // outcome.
        BillingManager.ensureInitialized(QcmMaker.getInstance()).onFinally((Promise.PromiseResult result) -> sendUsageReport(result));
    }

    /**
     * Creates a fresh handler on every call, stores it in instance, registers it, and always
     * returns true.
     */
    public static boolean install(AnalyticsLogger analyticsLogger) {
        instance = new AppEventHandler(analyticsLogger);
        instance.register();
        return true;
    }

    /**
     * The promise result is not examined. Registration depends only on whether a connected billing
     * instance exists at that moment.
     */
    private void sendUsageReport(Promise.PromiseResult result) {
        if(BillingManager.isConnectedInstance())
            BillingManager.getInstance().getExecutor().register(processListener);
    }

    /**
     * For quiz runs, logs the switch between the correction snapshot and the exerciser screen from
     * progress-controller events.
     */
    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {

        Activity activity = getCurrentActivity();

        if(activity instanceof QuizActivity){
            CircularProgressController cpc = ((QuizActivity)activity).getProgressController();
            if(cpc != null)
                cpc.addListener(new CircularProgressController.ProgressListener() {
                    // Remembers the previous event so that "quiz_exerciser" is logged only on a
                    // change from 1 to 0. Example: events 1, 0, 0 log the snapshot screen, then
                    // the exerciser screen, then nothing.
                    int lastEvent = 0;
                    @Override
                    public void onEvent(int event) {

                        if(event == 1)
                            host.logScreen(activity, "quiz_correcter_snap");
                        else if(event == 0 && lastEvent == 1)
                            host.logScreen(activity, "quiz_exerciser");
                        lastEvent = event;
                    }
                });

        }

        return false;
    }

    /**
     * Logs only the simple name of the current activity as the origin, and nothing when no
     * activity is current. The connected flag is not put in the bundle.
     */
    private void onConnectivityChanged(boolean connected) {

        Activity activity = QcmMaker.getInstance().getCurrentActivity();
        if(activity == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("origin", activity.getClass().getSimpleName());
        host.logCustomEvent("connectivity_changed", bundle, true);
    }

    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        host.logTestFinishedFrom(getCurrentActivityName(), getTestManager2());

        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {

        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int i) {

        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {

        return false;
    }

    /**
     * Any current activity that is not a QuizActivity, including none, is logged as the
     * "exam_exerciser" screen.
     */
    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {

        Activity currentCt = getCurrentActivity();
        String screenName = currentCt instanceof QuizActivity ? "quiz" : "exam";
        host.logTestStarted(getCurrentActivityName(), test);
        host.logScreen(currentCt,screenName+"_exerciser");

        return false;
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {

        host.logTestReset(getCurrentActivityName(), test);
        return false;
    }

    @Override
    public boolean onRunnerPrepare(String s) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * Attached to qxt import-failure dialogs. A positive click logs that the user opened the
     * import documentation from the error.
     */
    private void onErrorDialogClick(AlertDialogFragment2 dialog, int index) {
        if (index == DialogInterface.BUTTON_POSITIVE)
            host.logImportDoc("when_error");
    }

    private void onDialogPositive(AlertDialogFragment2 dialog, int index) {
        if (index == DialogInterface.BUTTON_POSITIVE)
            host.logIgnoreInvalidImport();
    }

    /**
     * Runs when an unfinished editor resumes. It re-arms the pause watch with the same baseline
     * count.
     */
    private void recheckEditor(final int count, Activity activity, int requestId) {
        watchEditorClose(count);
    }

    /**
     * On a pause that ends the editor, logs how many questions were added since launch, plus the
     * active premium session index when there is one. Any other pause waits for the next resume.
     * Exceptions, such as a failed cast, are swallowed.
     */
    private void onEditorClosed(final int count, Activity activity, int requestId) {

        try {
            EditorActivity editor = (EditorActivity) activity;

            if (activity.isFinishing()) {

                QcmFile qcmFile = editor.getQcmFile();
                // Example: a baseline of 5 and a final total of 8 give added = 3. If the last
                // question was never edited, it is not counted, so edited = 2.
                int addedAll = qcmFile.getQcmCount(), added = addedAll - count,
                        edited = editor.getLastQcm().hasBeenEdited() ? added : added - 1;
                PremiumSessionControl control = Monetizer.getSyncStore().findComponent(activity, PremiumSessionControl.class);
                Integer idx = null;

                if(control != null){
                    Sessions.Session session = control.getSession();
                    if(session != null && session.isActive())
                        idx = session.getIndex();
                }

                this.host.logQuestionsAdded(qcmFile, edited,idx);
            } else
                ActivityWatcher.watch(activity.getApplication(), activity.getClass(), (activity1, requestId1) -> recheckEditor(count, activity1, requestId1), ActivityWatcher.STATE_RESUMED);

        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    /**
     * Runs when an unfinished exercise activity resumes. It arms the next pause watch for the same
     * class.
     */
    private void relaunchActivity(final Class activityClass, Activity activity, int requestId) {
        watchActivity(activityClass);
    }

    private void onActivityFinished(final Class activityClass, Activity activity, int requestId) {

        try {

            // Only a finishing activity is logged as leaving the exerciser. The cast to
            // ExerciseHost throws for other activities, and that exception is swallowed below.
            if (activity.isFinishing()) {

                ExerciseHost uiGuide = (ExerciseHost) activity;

                host.logLeaveExerciser(uiGuide);
            } else
                ActivityWatcher.watch(activity.getApplication(), activity.getClass(), (activity1, requestId1) -> relaunchActivity(activityClass, activity1, requestId1), ActivityWatcher.STATE_RESUMED);

        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    /**
     * Supplies the origin name for test logs and signals, using "default" when no activity is
     * current.
     */
    String getCurrentActivityName() {
        Activity activity = QcmMaker.getInstance().getCurrentActivity();
        return activity != null ? activity.getClass().getSimpleName() : "default";
    }

    TestManager getTestManager2() {
        return  QRunner.getInstance().getTestManager();
    }
}
