/*
 * Runs a guided home-screen tour as a chain of numbered steps. The steps cover storage access,
 * deploying a demo quiz, a first play, file details, project creation, the file option menu and
 * long-click selection. Each step records itself in lastStep, and playNext runs the step one above
 * the recorded value, so the step constants double as the tour's order. Scenarios post delayed
 * runnables on the main thread and chain through tap-target, dialog and popup callbacks; the
 * runnables stored in fields are removed in onFinished. onPrepare must bind the page host and
 * workspace fragment before onStarted, and the tour listens to QcmFileManager process events only
 * between the permission prompt and the demo deployment.
 */
package com.solrozo.qcm.onboardings;

import data.DataManager;

import contracts.PageHost;
import promise.Promise;
import callbacks.ResultCallback2;

import cache.CacheStore;

import service.NamedService;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.DeferredPromise;
import app.io2.FileAccess;
import app.io2.PromiseFactory2;
import app.io2.ProcessPromise;
import app.io2.Triplet;
import app.io2.UriUtils;

import app.dialogs2.MessageDialog2;
import app.dialogs2.WorkspaceMenuBottomSheet;

import app.feedback.DemoDeployer;
import workspace.PlayModeSettings;
import app.feedback.QcmFileManager;
import app.feedback.WorkspaceStorage;

import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import app.qcm.fileui.WorkspaceFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.ViewPager;
import com.solrozo.qcm.activities.AboutActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.nio.file.ReadOnlyFileSystemException;
import java.util.List;

import helpers.OrientationUtil;

import helpers.ActivityLauncher;
import toolkit.ActivityWatcher;
import com.quasatro.core.utils.PayLoad;
import links.LinkDialog;

import listeners.ProcessListener;

import process.ProcessTask;

public class WelcomeV2Onboarding extends Onboarding implements ProcessListener {
    static final boolean DEBUG = false;

    /**
     * Delays in milliseconds. The short one spaces retries and waits for an activity to be ready;
     * the long one defers marking the tour unfinished after the permission prompt.
     */
    private static final long DURATION_LATENCY_SHORT = 500, DURATION_LATENCY_LONG = 800;

    /**
     * Its value is the time the permission prompt was first shown. Its presence, together with an
     * accessible persisted folder, makes the permission step end the tour instead of prompting
     * again.
     */
    static String PREF_KEY_FIRST_START = "welcome_v2_first_start";
    final static String PREF_KEY_LAST_STEP = "welcome_last_step";

    /**
     * Workspace fragment shown by the host's current page. It is bound in onPrepare or lazily by
     * getWorkspacePage, and most scenario steps read it directly, so it must be set before they
     * run.
     */
    WorkspaceFragment workspacePage;
    /**
     * Set in onStarted; beginFirstPlayScenario reads it to decide whether a first play still needs
     * to be shown.
     */
    AnalyticsLogger analytics;
    /**
     * Created lazily by showProgressDialog while a deploy process reports progress, and dismissed
     * in the continuation of startDeployingDemoQuiz.
     */
    ProgressDialog progressDialog;
    /**
     * Host of the pages. Most scenarios run only while its current item is 0, or when no host is
     * bound.
     */
    PageHost pageHolder;
    /**
     * Becomes true once a deploy has been started, so a later call looks up the existing demo
     * package instead of deploying again.
     */
    boolean demoDeployCalled = false;
    /**
     * Step ids are consecutive because playNext runs the step one above the recorded one; for
     * example, after STEP_INVITE_FIRST_PLAY (3) comes STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS
     * (4).
     */
    public static final int STEP_INITIAL = 0;
    public static final int STEP_INVITE_TO_GIVE_PERMISSION = 1;
    public static final int STEP_START_DEMO_QUIZ_DEPLOYING = 2;
    public static final int STEP_INVITE_FIRST_PLAY = 3;
    public static final int STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS = 4;
    public static final int STEP_CREATION_INTRO = 5;
    public static final int STEP_QCM_FILE_OPTION_MENU = 6;
    public static final int STEP_QCM_FILE_LONG_CLICK_SELECTION = 7;

    /**
     * Last recorded step. It starts at 0, can be restored from the first onPrepare argument, and
     * is written only by notifyStepChanged.
     */
    int lastStep = 0;

    /**
     * Pending delayed runnables, kept so that a re-entered scenario and onFinished can remove them
     * from the main queue before they fire.
     */
    Runnable firstPlayScenarioRunnable = null, knowMoreAboutQcmFileScenarioRunnable = null, creationIntroRunnable = null;
   
    /**
     * Always stops listening to process events. A finishing activity whose workspace is still
     * inaccessible resets the tour and marks it unfinished so it shows again. A destroyed but not
     * finishing activity is waited on: once a new instance of the same class is ready, within 1000
     * ms, the manager starts this onboarding again on it.
     */
    @Override
    protected void onActivityDestroyed(Activity activity) {
        QcmFileManager.getInstance().unregister(this);
        if(activity.isFinishing()){
            if (!isWorkspaceInitialized()) {
                reset();
                OnboardingManager.markUnfinished("home", "welcome");
            }
        }else{
            ActivityLauncher.runWhenActivityReady(activity.getApplication(), activity.getClass(), new ActivityWatcher.Callback() {
                @Override
                public void onRun(Activity activity, int launchCode) {
                    OnboardingManager.getInstance().start((FragmentActivity) activity, getGroup(), getName(), true);
                }
            }, ActivityLauncher.LAUNCH_FLAG_SECONDARY, 1000);
        }
    }
    @Override
    protected void onActivityPaused(Activity activity) {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {
        Log.d("onboarding", "activity resume");
    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    /**
     * One dispatched event id moves the recorded step back to the permission invite; every other
     * id is ignored.
     */
    @Override
    protected void onEventDispatched(int id, Bundle data) {
        switch (id){
            case -406040016:
                notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
                break;
        }
    }

    /**
     * Casts the activity to HomeActivity2, so the tour must be hosted by that class. Returns null
     * while no activity is attached.
     */
    ViewPager getViewPager(){
        FragmentActivity activity = ((HomeActivity2)getActivity());
        if(activity == null){
            return null;
        }
        return (ViewPager) activity.findViewById(StringIds.view_pager);
    }

    /**
     * The activity check only guards against a detached tour; the list itself comes from the bound
     * workspace fragment.
     */
    RecyclerView getRecyclerView(){
        FragmentActivity activity = ((HomeActivity2)getActivity());
        if(activity == null){
            return null;
        }
        return workspacePage.getRecyclerView();
    }

    /**
     * Accepts a PageHost whose current page is a WorkspaceFragment, after restoring lastStep from
     * the first argument if one was given. A negative current position rejects outright. A
     * non-host receiver, or a page of another type, falls through to the superclass. pageHolder
     * stays bound in every host case.
     */
    @Override
    protected boolean onPrepare(FragmentActivity receiver, Object[] args) {
        if (receiver instanceof PageHost) {
            pageHolder = (PageHost) receiver;
            int pos = pageHolder.getCurrentItem();
            if(pos >=0) {
                if(args != null && args.length > 0){
                    lastStep = new PayLoad(args).getIntVariable(0);
                }
                Fragment fragment = pageHolder.getFragment(pos);
                if (fragment instanceof WorkspaceFragment) {
                    workspacePage = (WorkspaceFragment) fragment;
                   return true;
                }
            }else{
                return false;
            }
        }
        return super.onPrepare(receiver, args);
    }

    /**
     * Removes the three stored runnables, turns auto refresh back on and logs the finish cause
     * with the last step. Only reason 2 marks the home welcome onboarding as finished; other
     * reasons leave the manager's record alone.
     */
    @Override
    protected boolean onFinished(int reason) {
        if(firstPlayScenarioRunnable != null) QcmMaker.removeFromMain(firstPlayScenarioRunnable);
        if(knowMoreAboutQcmFileScenarioRunnable != null) QcmMaker.removeFromMain(knowMoreAboutQcmFileScenarioRunnable);
        if(creationIntroRunnable != null) QcmMaker.removeFromMain(creationIntroRunnable);
        if(workspacePage != null) workspacePage.setAutoRefresh(true);
        if(analytics != null) analytics.logOnboardingWithCause(this, reason, getLastStep());
        QcmFileManager.getInstance().unregister(this);
        if(reason == 2){
            OnboardingManager.markFinished("home", "welcome");
        }
        return super.onFinished(reason);
    }

    /**
     * Starts at once when no workspace page is bound or its content is already loaded. Otherwise
     * it waits for the page's view, re-enters once and drops the listener. With an accessible
     * workspace and a recorded step above 0, that step is replayed; otherwise the tour advances,
     * e.g. from lastStep 0 to step 1, the permission prompt.
     */
    @Override
    protected void onStarted(FragmentActivity activity) {
        if(workspacePage == null || workspacePage.isContentLoaded()){
            analytics = AnalyticsLogger.getInstance(activity);
            if ((isWorkspaceInitialized()&&getLastStep() > 0)) {
                playStep(getLastStep());
            } else {
                playNext();
            }
        }else{
            workspacePage.addLifecycleListener(new WorkspaceFragment.LifecycleListener() {
                @Override
                public void onAttach(Context context) {

                }

                @Override
                public void onViewCreated(View view, Bundle savedState) {
                    // Re-entering after the view exists takes the first branch, and the listener
                    // removes itself so later view creations do not start the tour again.
                    onStarted(activity);
                    workspacePage.removeLifecycleListener(this);
                }

                @Override
                public void onDetach() {
                    workspacePage.removeLifecycleListener(this);
                }
            });
        }
    }

    /**
     * Dispatches a step number to its scenario. STEP_INITIAL and any unknown value, such as 8
     * after the last step, run nothing and only record STEP_START_DEMO_QUIZ_DEPLOYING.
     */
    private void playStep(int step){
        switch(step){
            case STEP_CREATION_INTRO:
                beginCreationIntroScenario();
                break;
            case STEP_START_DEMO_QUIZ_DEPLOYING:
                beginDemoQuizDeployingScenario();
                break;
            case STEP_INVITE_FIRST_PLAY:
                beginFirstPlayScenario();
                break;
            case STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS:
                beginKnowMoreAboutQcmFileScenario();
                break;
            case STEP_INVITE_TO_GIVE_PERMISSION:
                beginRequestStoragePermissionScenario(getActivity());
                break;
            case STEP_QCM_FILE_LONG_CLICK_SELECTION:
                displayLongClickOnQcmFileTapTarget(getActivity());
                break;
            case STEP_QCM_FILE_OPTION_MENU:
                beginShowingQcmFileOptionMenu(getActivity());
                break;
            default:
                notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);

        }
    }

    private void playNext(){
        playNext(getLastStep());
    }

    /**
     * Negative steps count by their magnitude, so -3 and 3 both lead to step 4.
     */
    private void playNext(int step){
        playStep(Math.abs(step)+1);
    }

    private int getLastStep(){
        return lastStep;
    }

    private void notifyStepChanged(int step){
        lastStep = step;
    }

    /**
     * Runs only on page 0 or without a host. An accessible workspace skips straight to demo
     * deployment. Otherwise the tour ends with reason 4 if a persisted folder is still accessible
     * and the prompt was shown before. In any other case it listens for deploy processes, stamps
     * the first-start key, marks itself unfinished after the long delay and shows a blocking
     * access dialog.
     */
    private void beginRequestStoragePermissionScenario(FragmentActivity activity){
        if(pageHolder != null && pageHolder.getCurrentItem() != 0){
            return ;
        }
        boolean workspaceReady = isWorkspaceInitialized();
        notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        if (workspaceReady) {
            playNext();
        } else {
            List<Uri> uriList = QcmMaker.getWorkspace().getAllPersistedFolders();
            boolean persisted = false;
            // With no persisted folders the flag stays false, so the prompt is always shown.
            if(!uriList.isEmpty()){
                for(Uri u : uriList){
                    if(UriUtils.isAccessibleUri(u)){
                        persisted = true;
                        break;
                    }
                }
                // Both conditions are needed: an accessible folder alone does not end the tour
                // unless this prompt has been shown earlier.
                persisted = persisted && getPreferences().contains(PREF_KEY_FIRST_START);
            }
            if(persisted){
                notifyFinished(4);
                return;
            }
            // Registering here lets onProcessStarted and onProcessFinished react to the deployment
            // that follows once access is granted.
            QcmFileManager.getInstance().register(this);
            // The store comes from getPreferences, which keys it by the current page index, so the
            // stamp lands in the store of the page shown now.
            getPreferences().putLong(PREF_KEY_FIRST_START, System.currentTimeMillis());
            postDelayed(() -> {
                OnboardingManager.markUnfinished(getGroup(), getName());
                OnboardingManager.markUnfinished(getGroup(), "welcome");
            }, DURATION_LATENCY_LONG);
            // Line breaks are turned into <br/> tags for the dialog text; the plain message is
            // used only when the storage access framework is not required.
            String s1 = activity.getString(StringResources.storage_access_message);
            s1 = s1.replace("\n", "<br/>");
            boolean requiresSaf = QcmMaker.getWorkspace().requiresSaf();
            String s2 = requiresSaf ? activity.getString(StringResources.storage_access_saf_message) : s1;
            s2 = s2.replace("\n", "<br/>");
            // Shared by both accept paths. It loads the workspace with auto refresh off, and
            // startWorkspaceContentUpdate itself advances the tour; only a successful load marks
            // this onboarding and the welcome one finished.
            Runnable onAcceptAccessRunnable = new Runnable() {
             @Override
             public void run() {
                 startWorkspaceContentUpdate(false).onSuccess(results -> {
                     OnboardingManager.markFinished(getGroup(), getName());
                     OnboardingManager.markFinished(getGroup(), "welcome");
                 });
             }
            };
            // The dialog has a single accept-and-proceed button, so the callback handles only
            // acceptance.
            AlertDialogFragment2 requestGrantStorageAccessMessageDialog = MessageDialog2.showDialog(activity, LayoutIds.icon_info, activity.getString(StringResources.storage_access_title), s2, new String[]{activity.getString(StringResources.action_accept) + ", " + activity.getString(StringResources.action_proceed)}, (result) -> {
                if(requiresSaf){
                    // The third triplet value controls cleanup: the File is deleted on failure
                    // only when that flag is true.
                    Triplet<Uri, File, Boolean> folderTriplet = WorkspaceStorage.resolveDefaultFolderTree(true);
                    Runnable deleteCreatedFileIfAnyRunnable = () -> {
                        if (folderTriplet.second != null && folderTriplet.third) {
                            folderTriplet.second.delete();
                        }
                    };
                    // The folder picker opens at the resolved default URI. A null URI or a
                    // NOT_PERSISTED result deletes the folder, as does cancelling the picker.
                    DialogUtils.pickDocumentFrom(activity, new ResultCallback2() {
                        @Override
                        public void onComplete(Object p_result) {
                            // The untyped result is cast to a Triplet and passed to the typed
                            // overload below.
                            onComplete((Triplet) p_result);
                        }

                        public void onComplete(Triplet<Uri, File, FileAccess.PersistResult> result) {
                            // The created folder is removed when no URI came back or the result
                            // is NOT_PERSISTED. Otherwise the accept flow continues.
                            if (result.third == FileAccess.PersistResult.NOT_PERSISTED || result.first == null) {
                                deleteCreatedFileIfAnyRunnable.run();
                            } else {
                                onAcceptAccessRunnable.run();
                            }
                        }

                    }, folderTriplet.first).addCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            deleteCreatedFileIfAnyRunnable.run();
                        }
                    });
                }else{
                    onAcceptAccessRunnable.run();
                }
            });
            // Only the "#more_about" link is handled; it logs a system event and opens the about
            // screen. Long clicks and other links do nothing.
            requestGrantStorageAccessMessageDialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
                @Override
                public void onLongClick(String linkTitle) {}
                @Override
                public void onLinkClicked(String linkTitle, LinkDialog.LinkType linkType, String link) {
                    if ("#more_about".equals(link)) {
                        QcmMaker.getUserStorage().logSystemEvent("more_about_managing_storage");
                        AboutActivity.launch(activity);
                    }
                }
            });
            // The dialog cannot be dismissed by back or by touching outside, keeps the screen on
            // and locks orientation, so the user can leave only through the accept button.
            requestGrantStorageAccessMessageDialog.setCancelable(false);
            requestGrantStorageAccessMessageDialog.setCanceledOnTouchOutside2(false);
            requestGrantStorageAccessMessageDialog.setKeepScreenOn3(true);
            requestGrantStorageAccessMessageDialog.setLockOrientation(true);
        }
    }

    /**
     * A successful deployment advances the tour through notifyQcmFileStorageContainReady. On
     * failure, a gone activity ends the tour with reason 3. With an accessible workspace, a
     * restart, continue or quit dialog is shown. With an inaccessible workspace nothing is shown
     * and the recorded step stays at deployment.
     */
    private void beginDemoQuizDeployingScenario(){
        startDeployingDemoQuiz().onSuccess(result -> notifyQcmFileStorageContainReady())
                .onError(given -> {
                    Throwable error = given;
                    if (error != null) {
                        error.printStackTrace();
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        notifyFinished(3);
                    } else if (isWorkspaceInitialized()) {
                        DialogUtils.buildMessageDialog(activity, LayoutIds.icon_error, activity.getString(StringResources.onboarding_error_title), activity.getString(StringResources.onboarding_demo_deploy_failed_message), new String[]{activity.getString(StringResources.action_restart), activity.getString(StringResources.action_continue), activity.getString(StringResources.action_quit)}, new AlertDialogFragment2.ButtonClickListener() {
                            @Override
                            public void onClick(AlertDialogFragment2 dialog, int which) {
                                // Restart waits one second, shows a toast and calls restart().
                                // Continue advances from the recorded step, normally 2, to the
                                // first play. Quit ends the tour with reason 4 and asks the page
                                // to refresh.
                                if (AlertDialog.BUTTON_POSITIVE == which) {
                                    postDelayed(() -> {
                                        ToastUtils.makeToastFromResource(activity, StringResources.onboarding_restarting_message,  Toast.LENGTH_LONG).show();
                                        restart();
                                    }, 1000);
                                } else if (AlertDialog.BUTTON_NEGATIVE == which) {
                                    playNext();
                                } else if (AlertDialog.BUTTON_NEUTRAL == which) {
                                    notifyFinished(4);
                                    WorkspaceFragment workspacePage = WelcomeV2Onboarding.this.workspacePage;
                                    if (workspacePage != null) {
                                        workspacePage.refreshIfAllowed(1);
                                    }
                                }
                            }
                        }).setCanceledOnTouchOutside2(false).setCancelable(false);
                    }
                });
    }

    /**
     * Always returns a promise and never throws: any exception becomes a rejection. An
     * inaccessible workspace rejects with ReadOnlyFileSystemException, and a missing workspace
     * page logs an error and rejects. When a demo is already deployed, the promise resolves with
     * the URI of the first package found under a fixed id. Otherwise a new deployment is wrapped
     * in a ProcessPromise.
     */
    private Promise startDeployingDemoQuiz(){
        try{
            notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
            boolean workspaceReady = isWorkspaceInitialized();
            if (workspaceReady) {
                // The demo deployer is obtained from this call, whatever its name suggests;
                // isDemoPackage and deploy are used on its result.
                DemoDeployer demoDeployerDialogFragment = QcmMaker.getInstance().previousActivityClass();
                final WorkspaceFragment workspaceFragment = getWorkspacePage();
                if(workspaceFragment == null){
                    QcmMaker.getUserStorage().logSystemError("wlcm_obdg_main_page_NULL");
                    return PromiseFactory2.reject(new IllegalStateException("The workspace page have no been found."));
                }
                // The item-count check short-circuits, so getItem(0) is read only when the list is
                // not empty.
                if (demoDeployCalled || (workspaceFragment.getItemCount() != 0 && demoDeployerDialogFragment.isDemoPackage(getWorkspacePage().getItem(0)))) {
                    QPackage file = null;
                    List<QPackage> qPackageList = DataManager.getInstance().getPackagesById("d9f890ee-677e-4d72-895d-f84813d5e150");
                    if(qPackageList != null && !qPackageList.isEmpty()){
                        file = qPackageList.get(0);
                    }
                    if (file != null){
                        return PromiseFactory2.resolve(Uri.parse(file.getUriString()));
                    }
                    return PromiseFactory2.reject(new IllegalStateException("Demo file is not deployed due to unexpected state: demo quiz available but not the first element on the list."));
                }
                // The empty view is hidden and the flag is set before deploying, so a second call
                // during or after deployment takes the lookup branch above.
                workspaceFragment.hideEmptyView();
                demoDeployCalled = true;
                return new ProcessPromise(demoDeployerDialogFragment.deploy()
                        .thenOn(process -> {
                            // The progress dialog is dismissed only while the activity is alive
                            // and the dialog is showing. Exceptions are printed and swallowed so a
                            // failed dismiss does not break the deployment chain.
                            try {
                                if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }));
            } else {
                return PromiseFactory2.reject(new ReadOnlyFileSystemException());
            }
        }catch (Exception e){
            return PromiseFactory2.reject(e);
        }
    }

    /**
     * Swipe is disabled before the wait and re-enabled when the runnable fires, even if the tour
     * has stopped. The create-button target appears only while the tour is running. Without a
     * pager nothing is posted and the step is not recorded.
     */
    private void beginCreationIntroScenario(){
        if(creationIntroRunnable != null){
            QcmMaker.removeFromMain(creationIntroRunnable);
        }
        if(getViewPager() == null){
            return;
        }
        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.postToMainDelayed(creationIntroRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                if(isRunning()) {
                    workspacePage.setAutoRefresh(true);
                    displayFirstCreationProposition(workspacePage.getActivity());
                }
            }
        }, DURATION_LATENCY_SHORT);
    }

    /**
     * A user with an earlier play session skips to the file details scenario. Without a pager the
     * tour ends with reason 3. Otherwise, after one second, a populated list shows the first-play
     * prompt, and an empty one ends the tour with reason 5 and refreshes the page. Step 3 is
     * recorded as soon as the runnable is posted.
     */
    private void beginFirstPlayScenario(){
        if(firstPlayScenarioRunnable != null){
            QcmMaker.removeFromMain(firstPlayScenarioRunnable);
        }
        if(analytics.getPlaySessionCount() > 0){
            beginKnowMoreAboutQcmFileScenario();
        }else {
            if(getViewPager() == null){
                notifyFinished(3);
            }else {
                getViewPager().setSwipeOnTouchModeEnable(false);
                QcmMaker.postToMainDelayed(firstPlayScenarioRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getViewPager().setSwipeOnTouchModeEnable(true);
                        if (isRunning()) {
                            WorkspaceFragment fragment = workspacePage;
                            if(fragment != null) {
                                workspacePage.setAutoRefresh(true);
                                if (fragment.getItemCount() > 0) {
                                    displayFirstPlayProposition(fragment.getActivity());
                                } else {
                                    notifyFinished(5);
                                    WorkspaceFragment workspacePage = WelcomeV2Onboarding.this.workspacePage;
                                    if (workspacePage != null) {
                                        workspacePage.refreshIfAllowed(1);
                                    }
                                }
                            }
                        }
                    }
                }, 1000);
                notifyStepChanged(STEP_INVITE_FIRST_PLAY);
            }
        }
    }

    /**
     * A missing pager or page logs an error, then either ends the tour with reason 3 or offers
     * restart, continue or quit. Restart here calls reset(), not restart(). Otherwise, one second
     * later, a populated list shows the details target and an empty one ends the tour with reason
     * 2, which marks it finished.
     */
    private void beginKnowMoreAboutQcmFileScenario(){
        if(knowMoreAboutQcmFileScenarioRunnable != null){
            QcmMaker.removeFromMain(knowMoreAboutQcmFileScenarioRunnable);
        }
        final ViewPager viewPager = getViewPager();
        if(viewPager == null || workspacePage == null){
            QcmMaker.getUserStorage().logSystemError("wlcm_obdg_viewpager_NULL");
            final FragmentActivity activity = getActivity();
            if(activity == null || activity.isFinishing()){
                notifyFinished(3);
            }else {
                DialogUtils.buildMessageDialog(activity, LayoutIds.icon_error, activity.getString(StringResources.onboarding_error_title), activity.getString(StringResources.onboarding_viewpager_missing_message), new String[]{activity.getString(StringResources.action_restart), activity.getString(StringResources.action_continue), activity.getString(StringResources.action_quit)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        if (AlertDialog.BUTTON_POSITIVE == which) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.makeToastFromResource(activity, StringResources.onboarding_restarting_message, Toast.LENGTH_LONG).show();
                                    reset();
                                }
                            }, 1000);
                        } else if (AlertDialog.BUTTON_NEGATIVE == which) {
                            playNext();
                        } else if (AlertDialog.BUTTON_NEUTRAL == which) {
                            notifyFinished(4);
                        }
                    }
                }).setCancelable(false);
            }
        }else {
            viewPager.setSwipeOnTouchModeEnable(false);
            QcmMaker.postToMainDelayed(knowMoreAboutQcmFileScenarioRunnable = new Runnable() {
                @Override
                public void run() {
                    getViewPager().setSwipeOnTouchModeEnable(true);
                    if(isRunning()){
                        workspacePage.setAutoRefresh(true);
                        if(workspacePage.getItemCount() > 0) {
                            displayKnowMoreAboutQcmFileTapTarget(workspacePage.getActivity());
                        }else{
                            notifyFinished(2);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Stops listening to process events, raises the step to at least 2 and advances. For example,
     * lastStep 1 becomes 2 and leads to step 3; lastStep 4 is kept and leads to step 5.
     */
    private void notifyQcmFileStorageContainReady() {
        QcmFileManager.getInstance().unregister(this);
        if(Math.abs(getLastStep()) < STEP_START_DEMO_QUIZ_DEPLOYING){
            notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
        }
        playNext();
    }

    /**
     * Records step 5 and highlights the create button, titled by whether the user has created
     * projects before. In HomeActivity, a returning user goes on to the option menu step, while a
     * new user gets the workspace menu sheet. In other activities the button is simply clicked.
     * Cancelling goes to the option menu step, and a missing or finishing activity ends the tour
     * with reason 3.
     */
    private void displayFirstCreationProposition(FragmentActivity activity) {
        if(activity != null && !activity.isFinishing()) {
            notifyStepChanged(STEP_CREATION_INTRO);
            boolean alreadyCreateProjects = QcmMaker.getUserStorage().getCreatedProjectCount() > 0;
            TapTargetSequence sequence = new TapTargetSequence(activity);
            sequence.targets(TapTarget.forView(activity.findViewById(StringIds.create_button), activity.getString(alreadyCreateProjects ? StringResources.creation_target_title_again : StringResources.creation_target_title_first), activity.getString(StringResources.creation_target_description))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(StringIds.create_button))
                            .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                            if (lastTarget.id() == StringIds.create_button) {
                                if(activity instanceof HomeActivity){
                                    if(alreadyCreateProjects){
                                        beginShowingQcmFileOptionMenu(activity);
                                    }else {
                                        // Runs after a project is chosen or created. It records
                                        // step 6, then waits for HomeActivity to be ready before
                                        // showing the option menu target, since the creation flow
                                        // can leave that activity.
                                        Runnable demo = () -> {
                                            notifyStepChanged(STEP_QCM_FILE_OPTION_MENU);
                                            ActivityLauncher.runWhenActivityReady(QcmMaker.getInstance(), HomeActivity.class, new Runnable() {
                                                @Override
                                                public void run() {
                                                    beginShowingQcmFileOptionMenu(activity);
                                                }
                                            }, ActivityLauncher.LAUNCH_FLAG_PRIMARY, DURATION_LATENCY_SHORT);
                                        };
                                        // Only position 0 of the sheet continues the tour; other
                                        // positions do nothing here.
                                        WorkspaceMenuBottomSheet bottomSheetMenu = WorkspaceMenuBottomSheet.create(activity, (dialog, position, promise) -> {
                                            if(position == 0){
                                                demo.run();
                                            }
                                            return false;
                                        });
                                        bottomSheetMenu.addOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                beginShowingQcmFileOptionMenu(activity);
                                            }
                                        });
                                        bottomSheetMenu.addOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialog) {
                                                // beginNewProjectTapTarget looks up the sheet's item
                                                // view and uses its width for the target radius, so
                                                // it runs one second after the sheet is shown rather
                                                // than inside this callback.
                                                postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        beginNewProjectTapTarget(activity, bottomSheetMenu, demo);
                                                    }
                                                }, 1000);
                                            }
                                        });
                                    }
                                }else {
                                    activity.findViewById(lastTarget.id()).performClick();
                                }
                            }
                        }

                        @Override
                        public void onSequenceFinish() {

                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {
                            beginShowingQcmFileOptionMenu(activity);
                        }
                    });
            sequence.start();
        }else{
            notifyFinished(3);
        }
    }
    
    /**
     * Highlights the new-project item inside the sheet's own dialog. It does nothing unless page 0
     * is shown or no host is bound. A missing sheet, dialog or item falls back to the option menu
     * step when the activity is alive. The cast to HomeActivity relies on the caller's instanceof
     * check.
     */
    private void beginNewProjectTapTarget(final FragmentActivity activity, WorkspaceMenuBottomSheet bottomSheetMenu, final Runnable onNewProjectCreatedRunnable) {
        PageHost pageHolder = this.pageHolder;
        if(pageHolder == null || pageHolder.getCurrentItem() == 0) {
            if (bottomSheetMenu == null || bottomSheetMenu.getDialog() == null) {
                if (!activity.isFinishing()) {
                    beginShowingQcmFileOptionMenu(activity);
                }
            } else {
                View target = bottomSheetMenu.getContentView().findViewById(StringIds.new_project_item);
                if (target == null) {
                    if (!activity.isFinishing()) {
                        beginShowingQcmFileOptionMenu(activity);
                    }
                } else {
                    TapTargetSequence sequence = new TapTargetSequence(bottomSheetMenu.getDialog());
                    sequence.targets(TapTarget.forView(target, activity.getString(StringResources.new_project_target_title), activity.getString(StringResources.new_project_target_description) + " " + activity.getString(StringResources.new_project_target_details))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(ColorIds.onboarding_accent)
                            .targetRadius(target.getWidth() / 3)
                            .targetCircleColor(android.R.color.white)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(target.getId()))
                            .listener(new TapTargetSequence.Listener() {
                                @Override
                                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                                    // Listeners are attached to the new-project dialog before the
                                    // sheet is dismissed. A positive answer runs the creation
                                    // runnable; cancel or any other button goes to the option menu
                                    // step.
                                    if (lastTarget.id() == target.getId()) {
                                        AlertDialogFragment2 newProjectDialog = ((HomeActivity) activity).getNewProjectDialog();
                                        newProjectDialog.addCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                beginShowingQcmFileOptionMenu(activity);
                                            }
                                        });
                                        newProjectDialog.addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                                            @Override
                                            public void onClick(AlertDialogFragment2 dialog, int which) {
                                                if (which == AlertDialog.BUTTON_POSITIVE) {
                                                    if (onNewProjectCreatedRunnable != null) {
                                                        onNewProjectCreatedRunnable.run();
                                                    }
                                                } else {
                                                    beginShowingQcmFileOptionMenu(activity);
                                                }
                                            }
                                        });
                                        bottomSheetMenu.dismiss();
                                    }
                                }

                                @Override
                                public void onSequenceFinish() {
                                }

                                @Override
                                public void onSequenceCanceled(TapTarget lastTarget) {
                                    beginShowingQcmFileOptionMenu(activity);
                                }
                            });
                    sequence.start();
                    // Step 4 is recorded here, although the tour continues through the option menu
                    // scenario.
                    notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                }
            }
        }
    }

    /**
     * Needs the first list item's view holder. If that holder is not bound yet, it waits for the
     * page content, re-applies the orientation captured before waiting, and retries after the
     * short delay. A missing option button returns without recording a step. The target radius is
     * a third of the button's height; e.g. 48 px gives 16. Cancelling the sequence ends the tour
     * with reason 2.
     */
    private void beginShowingQcmFileOptionMenu(final FragmentActivity activity) {
        PageHost pageHolder = this.pageHolder;
        if(pageHolder == null || pageHolder.getCurrentItem() == 0) {
            final RecyclerView recyclerView = workspacePage.getRecyclerView();
            RecyclerView.ViewHolder holder = (recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(0) : null);
            if (holder == null) {
                final int originalScreenOrientation = OrientationUtil.getCurrentOrientation(activity);
                workspacePage.whenContentReady(new ResultCallback2<List<QPackage>>() {
                    @Override
                    public void onComplete(List<QPackage> given) {
                        activity.setRequestedOrientation(originalScreenOrientation);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                beginShowingQcmFileOptionMenu(activity);
                            }
                        }, DURATION_LATENCY_SHORT);
                    }
                });
                return;
            }
            View target = holder.itemView.findViewById(StringIds.option_button); // optionBtn
            if (target == null) {
                return;
            }
            notifyStepChanged(STEP_QCM_FILE_OPTION_MENU);
            TapTargetSequence sequence = new TapTargetSequence(activity);
            sequence.targets(TapTarget.forView(target, activity.getString(StringResources.file_option_menu_target_title), activity.getString(StringResources.file_option_menu_target_description))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(target.getHeight() / 3)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(target.getId()))
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                            if (lastTarget.id() == target.getId()) {
                                QPackage item = workspacePage.getItem(0);
                                // Dismissing the popup leads to the long-click step, and choosing
                                // an item shows a hint whose button or cancel leads there too.
                                PopupMenu popupMenu = workspacePage.showItemMenuWithListener(target, item);
                                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                    @Override
                                    public void onDismiss(PopupMenu menu) {
                                        displayLongClickOnQcmFileTapTarget(activity);
                                    }
                                });
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Choosing an item also dismisses the popup, so the
                                        // dismiss listener is cleared first; otherwise the
                                        // long-click step would start twice.
                                        popupMenu.setOnDismissListener(null);
                                        DialogUtils.buildMessageDialog(activity, LayoutIds.icon_info, activity.getString(StringResources.file_option_hint_title), activity.getString(StringResources.file_option_hint_message), new String[]{activity.getString(StringResources.action_got_it)}, new AlertDialogFragment2.ButtonClickListener() {
                                            @Override
                                            public void onClick(AlertDialogFragment2 dialog, int which) {
                                                displayLongClickOnQcmFileTapTarget(activity);
                                            }
                                        }).setCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                displayLongClickOnQcmFileTapTarget(activity);
                                            }
                                        });
                                        return false; /** return false to allow default menu action**/
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSequenceFinish() {

                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {
                            notifyFinished( 2);
                        }
                    });
            sequence.continueOnCancel(true).start();
        }
    }

    /**
     * Uses the same wait-and-retry pattern for an unbound first item, and returns silently without
     * the long-click layout. Any step event selects item 0, and both finishing and cancelling end
     * the tour with reason 2, which marks it finished. Step 7 is recorded after the sequence
     * starts.
     */
    private void displayLongClickOnQcmFileTapTarget(final FragmentActivity activity) {
        PageHost pageHolder = this.pageHolder;
        if(pageHolder == null || pageHolder.getCurrentItem() == 0) {
            final RecyclerView recyclerView = workspacePage.getRecyclerView();
            RecyclerView.ViewHolder holder = (recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(0) : null);
            if (holder == null) {
                final int originalScreenOrientation = OrientationUtil.getCurrentOrientation(activity);
                workspacePage.whenContentReady(new ResultCallback2<List<QPackage>>() {
                    @Override
                    public void onComplete(List<QPackage> given) {
                        activity.setRequestedOrientation(originalScreenOrientation);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                displayLongClickOnQcmFileTapTarget(activity);
                            }
                        }, DURATION_LATENCY_SHORT);
                    }
                });
                return;
            }
            View target = holder.itemView.findViewById(StringIds.long_click_layout); // Long click detection layout
            if (target == null) {
                return;
            }
            TapTargetSequence sequence = new TapTargetSequence(activity);
            sequence.targets(TapTarget.forView(target, activity.getString(StringResources.file_long_click_target_title), activity.getString(StringResources.file_long_click_target_description))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(holder.itemView.getWidth() / 4)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(target.getId()))
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                            workspacePage.selectItems(0);
                        }

                        @Override
                        public void onSequenceFinish() {
                            notifyFinished( 2);
                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {
                            notifyFinished(2);
                        }
                    });
            sequence.start();
            notifyStepChanged(STEP_QCM_FILE_LONG_CLICK_SELECTION);
        }
    }


    /**
     * Records step 3 at once, but shows the target only after the short delay, and only if the
     * tour is still running then.
     */
    private void displayFirstPlayProposition(final Activity activity) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRunning()) {
                    targetClickWhenReadyForFirstPlay(activity);
                }
            }

        }, DURATION_LATENCY_SHORT);
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }

    /**
     * Ends with reason 3 without an activity or when another page is shown, and waits and retries
     * while the first row is unbound. Tapping the target clicks the row's details button and, once
     * HomeActivity is ready again, starts the creation intro; cancelling starts it directly. Step
     * 4 is recorded after the sequence starts.
     */
    private void displayKnowMoreAboutQcmFileTapTarget(final FragmentActivity activity) {
        if(activity == null || (pageHolder != null && pageHolder.getCurrentItem() != 0)){
            notifyFinished(3);
            return;
        }

        final RecyclerView recyclerView = workspacePage.getRecyclerView();
        RecyclerView.ViewHolder holder = (recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(0) : null);
        if(holder == null) {
            final int originalScreenOrientation = OrientationUtil.getCurrentOrientation(activity);
            workspacePage.whenContentReady(new ResultCallback2<List<QPackage>>() {
                @Override
                public void onComplete(List<QPackage> given) {
                    activity.setRequestedOrientation(originalScreenOrientation);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayKnowMoreAboutQcmFileTapTarget(activity);
                        }
                    }, DURATION_LATENCY_SHORT);
                }
            });
            return;
        }
        View target = holder.itemView.findViewById(StringIds.long_click_layout);
        if (target == null) {
            return;
        }
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(TapTarget.forView(target, activity.getString(StringResources.file_details_target_title), activity.getString(StringResources.file_details_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_accent)
                .targetRadius(holder.itemView.getWidth() / 3)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(target.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        if (lastTarget.id() == target.getId()) {
                            holder.itemView.findViewById(StringIds.details_button).performClick();
                            ActivityLauncher.runWhenActivityReady(QcmMaker.getInstance(), HomeActivity.class, new ActivityWatcher.Callback() {
                                @Override
                                public void onRun(Activity activity, int launchCode) {
                                    beginCreationIntroScenario();
                                }
                            }, ActivityLauncher.LAUNCH_FLAG_PRIMARY, WelcomeV2Onboarding.DURATION_LATENCY_SHORT);
                        }
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        beginCreationIntroScenario();
                    }
                });
        sequence.start();
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
    }

    /**
     * The dialog needs a FragmentActivity, so other activities go straight to the play-mode
     * target. Resume shows that target; leaving ends the tour with reason 4.
     */
    private void showCancelOnBoardingCautionDialog(final Activity activity) {
        if(!(activity instanceof FragmentActivity)) {
            targetSelectPlayMode(activity);
            return;
        }
        DialogUtils.buildMessageDialog((FragmentActivity) activity, LayoutIds.icon_caution, activity.getString(StringResources.cancel_onboarding_title), activity.getString(StringResources.cancel_onboarding_message), new String[]{activity.getString(StringResources.action_resume_onboarding), activity.getString(StringResources.action_leave_onboarding)}, new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 dialog, int which) {
                if(which == AlertDialog.BUTTON_POSITIVE) {
                    targetSelectPlayMode(activity);
                }else{
                    notifyFinished(4);
                }
            }
        });
    }

    private void targetClickWhenReadyForFirstPlay(final Activity activity) {
        // A missing or finishing activity cannot show the target, so the tour ends with reason 3.
        if(activity == null || activity.isFinishing()){
            notifyFinished(3);
            return;
        }
        // A bounds-based target is used because it points at an area of the screen rather than a
        // view. Finishing moves on to the play-mode target, and cancelling asks whether to leave
        // the tour.
        TapTarget target;

        TapTargetSequence.Listener listener = new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

            }

            @Override
            public void onSequenceFinish() {
                targetSelectPlayMode(activity);
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                showCancelOnBoardingCautionDialog(activity);
            }
        };

        final Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int rotation = display.getRotation();
        // Only the display rotation decides the layout; the Point holds the display size in
        // pixels.
        boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;

        final int targetCircleCenterX, targetCircleCenterY;
        // Portrait centers at x = w/2, y = h - h/2.5. For a 1080x1920 display that gives (540,
        // 1152). Landscape uses the width for both coordinates: for 1920x1080, x = 1920 - 768 =
        // 1152 and y = 768.
        if(!landscape){
            targetCircleCenterX = size.x / 2;
            targetCircleCenterY = (int) (size.y - size.y / 2.5);
        }else{
            targetCircleCenterX = (int) (size.x - size.x / 2.5);
            targetCircleCenterY = (int) (size.x / 2.5);
        }

        // The target is a 200 px square around the computed center.
        target = TapTarget.forBounds(new Rect(targetCircleCenterX - 100, targetCircleCenterY - 100, targetCircleCenterX + 100, targetCircleCenterY + 100), activity.getString(StringResources.first_play_target_title), activity.getString(StringResources.first_play_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_accent)
                .targetCircleColor(ColorIds.onboarding_secondary)
                .icon(activity.getResources().getDrawable(LayoutIds.icon_tap))
                .textColor(android.R.color.black);

        // In landscape the tap icon set above is replaced by the landscape drawable.
        if(landscape){
            target.icon(activity.getResources().getDrawable(DrawableIds.tap_target_landscape));
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(target)
                .continueOnCancel(false)
                .listener(listener).start();
    }

    /**
     * Returns silently while the first row or its play-mode button is missing. A step event opens
     * the play-mode popup for item 0; cancelling skips to the start-play target for item 0.
     */
    private void targetSelectPlayMode(final Activity activity) {
        RecyclerView.ViewHolder holder = workspacePage.getRecyclerView().findViewHolderForAdapterPosition(0);
        if(holder == null)
            return;
        View target = holder.itemView.findViewById(StringIds.play_mode_button);
        if (target == null) {
            return;
        }
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(TapTarget.forView(target, activity.getString(StringResources.play_mode_target_title), activity.getString(StringResources.play_mode_target_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_accent)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(target.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        QPackage qPackage = getWorkspacePage().getItem(0);
                        showPlayModeSelectorPopup(activity, target, qPackage, 0);
                    }

                    @Override
                    public void onSequenceFinish() {
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        QPackage qPackage = getWorkspacePage().getItem(0);
                        targetStartPlay(activity, qPackage, 0);
                    }
                });
        sequence.start();
    }

    /**
     * When the menu is dismissed and the remote strategy is set, packages whose play mode has bit
     * 8 clear may get a new default. "invert" maps 0 to 1 and any other mode to 0, e.g. 3 becomes
     * 0. "apply" stores the current mode, and other strings change nothing. The list reloads only
     * when it has more than one item. The start-play target follows 500 ms later in every case.
     */
    private void showPlayModeSelectorPopup(final Activity activity, View PlaymodeSelectorButton, final QPackage qPackage, final int position) {
        PopupMenu menu = workspacePage.showItemMenu(PlaymodeSelectorButton, qPackage);
        menu.setOnDismissListener(popupMenu -> {
            RemoteConfiguration remoteConfig = QcmMaker.getInstance().getRemoteConfiguration();
            if(remoteConfig != null){
                String mode = remoteConfig.getOnboardingChoiceDefaultPlayModeStrategy();
                if(mode != null){
                    int playMode = PlayModeSettings.getPlayMode(qPackage);
                    if((playMode & 8) != 8) {
                        if (mode.equals("invert")) {
                            PlayModeSettings.setPlayMode((playMode == 0) ? 1 : 0, activity);
                        } else if (mode.equals("apply")) {
                            PlayModeSettings.setPlayMode(playMode, activity);
                        }
                        WorkspaceFragment fragment = getWorkspacePage();
                        if(fragment != null && fragment.getItemCount() > 1) {
                            fragment.reloadContent();
                        }
                    }
                }
            }
            getHandler().postDelayed(() -> {
                    targetStartPlay(activity, qPackage, position);
            }, 500);
        });

    }

    /**
     * Returns silently without a bound row or play button at the given position. The description
     * names the default mode when the package config's play mode is 0, and the other mode
     * otherwise. Tapping clicks play and, once HomeActivity is ready again, starts the file
     * details scenario. Finishing only records step 4, while cancelling starts that scenario.
     */
    private void targetStartPlay(final Activity activity, final QPackage qPackage, int position) {
        RecyclerView.ViewHolder holder = workspacePage.getRecyclerView().findViewHolderForAdapterPosition(position);
        if(holder == null)
            return;
        View target = holder.itemView.findViewById(StringIds.play_button);
        if (target == null) {
            return;
        }

        QPackageConfig config = getWorkspacePage().getPlayConfigurator().getConfig(qPackage);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(TapTarget.forView(target, activity.getString(StringResources.start_play_target_title), activity.getString(StringResources.start_play_target_description, activity.getString((config.getPlayMode() == 0 ? StringResources.play_mode_default_name : StringResources.play_mode_other_name)).toLowerCase()))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_accent)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(target.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        if(lastTarget.id() == target.getId()){
                            target.performClick();

                            ActivityLauncher.runWhenActivityReady(QcmMaker.getInstance(), HomeActivity.class, new ActivityWatcher.Callback() {
                                @Override
                                public void onRun(Activity activity, int launchCode) {
                                    beginKnowMoreAboutQcmFileScenario();
                                }
                            }, ActivityLauncher.LAUNCH_FLAG_PRIMARY, DURATION_LATENCY_SHORT);
                        }
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        beginKnowMoreAboutQcmFileScenario();
                    }
                });
        sequence.start();

        // Step 3 is recorded after the sequence starts; finishing the sequence overwrites it with
        // step 4.
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }


    private boolean isWorkspaceInitialized(){
        return QcmMaker.getWorkspace().canAccessWorkspace();
    }


    /**
     * The returned promise settles only when loadContent calls back. If the workspace is still
     * inaccessible, it rejects with IllegalAccessException and the tour does not advance.
     * Otherwise it resolves with the loaded list and advances. A non-empty list goes from 3 to the
     * file details step 4, and an empty one goes from 4 to the creation intro step 5.
     */
    private Promise startWorkspaceContentUpdate(boolean autoRefresh) {
        DeferredPromise settablePromise = new DeferredPromise();
        workspacePage.setAutoRefresh(autoRefresh);
        workspacePage.loadContent(new ResultCallback2<List<QPackage>>() {
            @Override
            public void onComplete(List<QPackage> given) {
                if (isWorkspaceInitialized()) {
                    settablePromise.resolve(given);
                    if(given != null && !given.isEmpty()){
                        playNext(STEP_INVITE_FIRST_PLAY);
                    }else{
                        playNext(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    }
                } else {
                    settablePromise.reject(new IllegalAccessException("You have not yet the permission to read storage disk"));
                }
            }
        });
        return settablePromise;
    }

    /**
     * Binds page 0 of the host on first use. Any exception, including a NullPointerException when
     * no host is bound, yields null instead of propagating.
     */
    public WorkspaceFragment getWorkspacePage(){
        try {
            if (workspacePage == null) {
                Fragment fragment = pageHolder.getFragment(0);
                if (fragment instanceof WorkspaceFragment) {
                    workspacePage = (WorkspaceFragment) fragment;
                }
            }
            return workspacePage;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Casts to HomeActivity2 and reads its view pager, so it throws if the tour is hosted
     * elsewhere or detached.
     */
    int getCurrentPageIndex(){
        return ((HomeActivity2)getActivity()).getViewPager().getCurrentItem();
    }

    private CacheStore getPreferences(){
        return getPreferences(getCurrentPageIndex());
    }

    /**
     * Each page has its own store, e.g. page 0 reads "onboarding_page_0", so a preference key is
     * seen only by the page whose index was current when it was written.
     */
    private CacheStore getPreferences(int page){
        return DataManager.getStore("onboarding_page_" + page);
    }

    @Override
    public void onProcessEnqueued(processing.Promise task, String id) {

    }

    /**
     * playNext(0) runs step 1, so a restart begins again at the permission prompt.
     */
    @Override
    protected void onRestart() {
        playNext(STEP_INITIAL);
    }

    @Override
    public void onReset() {

    }

    /**
     * A process start while the tour is below step 2, including any negative step, launches the
     * demo deployment scenario.
     */
    @Override
    public void onProcessStarted(processing.Promise task, String id) {
        if(getLastStep() < STEP_START_DEMO_QUIZ_DEPLOYING){
            beginDemoQuizDeployingScenario();
        }
    }

    @Override
    public void onProcessStateChanged(processing.Promise task, String id, int state) {

    }

    /**
     * Without an activity the tour only unregisters itself. A deployer reporting a deployed demo
     * brings up the progress dialog. Otherwise a succeeded task with an inaccessible workspace
     * sends the recorded step back to the permission invite.
     */
    @Override
    public void onProcessFinished(processing.Promise task, String id) {
        if(getActivity() == null){
            NamedService service = QcmFileManager.getInstance();
            if(service != null){
                service.unregister(this);
            }
            return;
        }
        DemoDeployer demoDeployer = QcmMaker.getInstance().previousActivityClass();
        if(demoDeployer != null && demoDeployer.isDeployed()){
            showProgressDialog(getActivity().getString(StringResources.demo_deploying_message));
        }else if(task.isSucceeded() && !isWorkspaceInitialized()){
            notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        }
    }

    /**
     * Shows nothing while no activity is attached.
     */
    private void toast(String msg){
        if(getActivity() == null)
            return;
        ToastUtils.makeToast(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }



    /**
     * A dialog that is still showing is reused and only its message replaced; otherwise a new
     * non-cancelable dialog is created. Two calls while showing leave one dialog with the second
     * message.
     */
    private void showProgressDialog(String msg){
        if(progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }
}
