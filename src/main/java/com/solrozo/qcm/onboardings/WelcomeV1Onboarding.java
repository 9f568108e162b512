/*
 * Runs a guided first-use tour over the file-list page of the host activity, moving through a
 * numbered chain of steps: storage permission, a first play of a listed package, a look at a
 * package's details, and an introduction to the creation space. Progress lives in lastStep;
 * playNext takes its absolute value plus one and playStep maps that to the scenario to run, so a
 * refused or canceled step continues like an accepted one. Each scenario waits on the main thread
 * with swipe disabled, then highlights views with tap targets or shows dialogs whose callbacks
 * record the next step or finish the tour with a reason code. While registered as a process
 * listener with the file manager, it deploys demo content once storage permission exists and
 * resumes the chain when that deploy is done. onPrepare must first find the current page fragment,
 * and onStarted sets the analytics logger before the first step plays.
 */
package com.solrozo.qcm.onboardings;

import data.DataManager;

import L0.ActivityHost;
import contracts.PageHost;
import callbacks.ResultCallback2;

import cache.CacheStore;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.io2.FileAccess;

import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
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
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import B9.OnboardingNavigation;

import app.dialogs2.MessageDialog2;

import app.feedback.DemoDeployer;
import app.feedback.QcmFileManager;

import java.util.List;

import app.qcm.fileui.QcmFileListFragment;

import promise.Promise;

import listeners.ProcessListener;

/**
 * Extends the onboarding base for its lifecycle and finish hooks, and implements ProcessListener
 * so the file manager can report process start and end to it while it is registered.
 */
@Deprecated
public class WelcomeV1Onboarding extends Onboarding implements ProcessListener {
    final static boolean DEBUG = false;
    /**
     * Delay in milliseconds before the creation-intro scenario acts; the first-play and details
     * scenarios use a fixed 1000 ms instead.
     */
    private static final long DURATION_LATENCY = 800;
    static final String PREF_KEY_LAST_STEP = "welcome_last_step";
    static final int STEP_INITIAL = 0;

    AnalyticsLogger analytics;
    /**
     * Signed progress marker: positive values are invite or accept steps, negative ones are refuse
     * or cancel steps, and 0 means nothing has played yet, so the first playNext runs step 1.
     */
    int lastStep = STEP_INITIAL;

    /**
     * The chain resolves to 1, -2, 2, 3, -4, 5, -6, 6, 7, -8, 8, 9, -10, 10. Each refuse or cancel
     * value is the negative of its accept value, so abs(-6) is 6 and playNext treats a canceled
     * first play like an accepted one. Being final and set from constant expressions, these can
     * serve as case labels in playStep.
     */
    final int STEP_INVITE_TO_GIVE_PERMISSION = 1;
    final int STEP_REFUSE_TO_GIVE_PERMISSION = -(STEP_INVITE_TO_GIVE_PERMISSION + 1);
    final int STEP_ACCEPT_TO_GIVE_PERMISSION = STEP_INVITE_TO_GIVE_PERMISSION + 1;

    final int STEP_PRESENT_UPDATE = STEP_ACCEPT_TO_GIVE_PERMISSION + 1;
    final int STEP_PRESENT_UPDATE_PASSED = -(STEP_PRESENT_UPDATE + 1);

    /**
     * Negating STEP_PRESENT_UPDATE_PASSED gives 4, so this step is 5 and comes right after the
     * update step.
     */
    final int STEP_INVITE_FIRST_PLAY = -STEP_PRESENT_UPDATE_PASSED + 1;
    final int STEP_CANCEL_FIRST_PLAY = -(STEP_INVITE_FIRST_PLAY + 1);
    final int STEP_ACCEPT_FIRST_PLAY = STEP_INVITE_FIRST_PLAY + 1;

    final int STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS = STEP_ACCEPT_FIRST_PLAY + 1;
    final int STEP_CANCEL_TO_LOOK_FOR_QCM_FILE_DETAILS = -(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS + 1);
    final int STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS = STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS + 1;

    final int STEP_CREATION_INTRO = STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS + 1;
    final int STEP_CANCEL_CREATION_INTRO = -(STEP_CREATION_INTRO + 1);
    final int STEP_ACCEPT_CREATION_INTRO = STEP_CREATION_INTRO + 1;

    /**
     * Reused while it is showing; the demo deploy callback dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Both are set in onPrepare; most methods below dereference page without a null check, so they
     * rely on onPrepare having found a QcmFileListFragment.
     */
    PageHost pageHolder;
    QcmFileListFragment page;

    /**
     * Kept so a later begin call or onFinished can remove a still-pending delayed post from the
     * main thread, which stops callbacks from piling up when playNext runs again.
     */
    Runnable firstPlayScenarioRunnable = null;
    Runnable knowMoreAboutQcmFileScenarioRunnable = null;
    Runnable creationIntroRunnable = null;
    /**
     * demoDeployCalled limits the demo deploy to one per instance; onProcessFinished checks
     * demoDeploy to tell whether that deploy is still running.
     */
    boolean demoDeployCalled = false;
    DemoDeployer.DeployTask demoDeploy;

    /**
     * The store key joins the prefix with the page index, so page 0 reads "onboarding_page_0".
     */
    private CacheStore getPreferences(int page) {
        return DataManager.getStore("onboarding_page_" + page);
    }

    private void playNext() {
        playNext(getLastStep());
    }

    private CacheStore getPreferences() {
        return getPreferences(getCurrentPageIndex());
    }

    private void playNext(int fromStep) {
        // Example: lastStep -6 (first play canceled) gives abs 6, so playStep(7) starts the
        // details scenario.
        playStep(Math.abs(fromStep) + 1);
    }

    /**
     * Last scenario of the chain; every path either finishes the tour or shows the creation-space
     * dialog, except the no-view-pager return, which leaves the tour running.
     */
    private void beginCreationIntroScenario() {
        if (creationIntroRunnable != null) {
            QcmMaker.removeFromMain(creationIntroRunnable);
        }

        // If onboarding is already done or the first-edit onboarding was shown, the tour finishes
        // here.
        if (OnboardingManager.isCompleted(getGroup(), getName()) || wasPlayFirstEditOnboarding()) {
            notifyFinished(2);
            return;
        }

        if (getViewPager() == null) {
            //Is a tablet mode
            return;
        }

        // Swipe stays off during the delay so the page stays on the list; the runnable turns it
        // back on before the isRunning check, so a tour that has ended does not leave swipe
        // disabled.
        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.postToMainDelayed(creationIntroRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning()) return;
                page.setAutoRefreshEnabled(true);
                // Completion is checked again because it may have changed during the delay.
                if (OnboardingManager.isCompleted(getGroup(), getName()))
                    notifyFinished(2);
                else {
                    showCreationSpaceIntroDialog(page.getActivity());
                }
            }
        }, DURATION_LATENCY);
    }

    /**
     * When the user already has a play session, playNext(8) leads to playStep(9), so the tour
     * skips both the first-play and details scenarios and goes to the creation intro.
     */
    private void beginFirstPlayScenario() {
        if (firstPlayScenarioRunnable != null) {
            QcmMaker.removeFromMain(firstPlayScenarioRunnable);
        }
        if (analytics.getPlaySessionCount() > 0) {
            //he has played once at least
            playNext(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
            return;
        }
        if (getViewPager() == null) {
            //Tablet mode
            notifyFinished(3);
            return;
        }
        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.postToMainDelayed(firstPlayScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning()) return;
                page.setAutoRefreshEnabled(true);

                if (page.getCount() > 0)
                    displayFirstPlayProposition(page.getActivity());
                else {
                    // An empty list ends the tour with reason STEP_INVITE_FIRST_PLAY, which is 5.
                    notifyFinished(STEP_INVITE_FIRST_PLAY);
                }
            }
        }, 1000);
    }

    /**
     * Same delayed pattern as the first-play scenario, but runs only from playStep(7) after first
     * play is accepted or canceled.
     */
    private void beginKnowMoreAboutQcmFileScenario() {
        if (knowMoreAboutQcmFileScenarioRunnable != null) {
            QcmMaker.removeFromMain(knowMoreAboutQcmFileScenarioRunnable);
        }
        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.postToMainDelayed(knowMoreAboutQcmFileScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning()) return;
                page.setAutoRefreshEnabled(true);

                if (page.getCount() > 0)
                    displayKnowMoreAboutQcmProposition(page.getActivity());
                else {
                    // An empty list ends the tour with reason 2, the value of
                    // STEP_ACCEPT_TO_GIVE_PERMISSION.
                    notifyFinished(STEP_ACCEPT_TO_GIVE_PERMISSION);
                }
            }
        }, 1000);
    }

    /**
     * The step is recorded as 5 at once, before the tap target appears 500 ms later;
     * targetStartPlay later sets 6 or -6.
     */
    private void displayFirstPlayProposition(final Activity activity) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                targetClickWhenReadyForFirstPlay(activity);
            }
        }, 500);

        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }

    private void displayKnowMoreAboutQcmProposition(Activity activity) {
        // Runs only while the first page is shown; on any other page nothing is recorded and the
        // tour waits.
        if (pageHolder != null && pageHolder.getCurrentItem() != 0)
            return;
        // If findViewHolderForAdapterPosition(0) yields null or the row lacks the icon, the tour stops here without changing
        // lastStep.
        RecyclerView.ViewHolder vh = page.getRecyclerView().findViewHolderForAdapterPosition(0);
        if (vh == null) return;

        final View anchor = vh.itemView.findViewById(StringIds.details_icon);
        if (anchor == null) {
            return;
        }

        final TapTargetSequence seq = new TapTargetSequence(activity);
        seq.targets(TapTarget.forView(anchor, activity.getString(StringResources.tap_target_details_title), activity.getString(StringResources.tap_target_details_description)).dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.tap_target_circle)
                .targetRadius((vh.itemView.getWidth() / 3))
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(anchor.getId()))
                .listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                // Recording 8 means the next playNext gives playStep(9), the creation intro.
                notifyStepChanged(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                // Only when id() matches the anchor's id does the row's details button get clicked
                // on the user's behalf.
                if (lastTarget.id() == anchor.getId()) {
                    vh.itemView.findViewById(StringIds.details_button).performClick();
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                notifyStepChanged(STEP_CANCEL_TO_LOOK_FOR_QCM_FILE_DETAILS);
            }
        });
        seq.start();
        // Set after start; the listener later overwrites it with 8 or -8.
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
    }

    int getCurrentPageIndex() {
        // Assumes the host is a MySpaceActivity; another host type would fail the cast.
        return ((MySpaceActivity) getActivity()).getViewPager().getCurrentItem();
    }

    public QcmFileListFragment getPage() {
        return page;
    }

    RecyclerView getRecyclerView() {
        MySpaceActivity activity = (MySpaceActivity) getActivity();
        if (activity == null) return null;
        return page.getRecyclerView();
    }

    ViewPager getViewPager() {
        MySpaceActivity activity = (MySpaceActivity) getActivity();
        if (activity == null) return null;
        // Null when the activity is gone or its layout has no view pager, which the scenarios
        // treat as tablet mode.
        return (ViewPager) activity.findViewById(StringIds.view_pager);
    }

    private int getLastStep() {
        return lastStep;
    }

    private boolean hasStoragePermission() {
        // Read fresh on each call, so a grant made in another screen shows up on the next check.
        return FileAccess.hasStoragePermission(QcmMaker.getInstance());
    }

    private void notifyQcmFileStorageContainReady() {
        QcmFileManager.getInstance().unregister(this);
        // Raises 0 or 1 to 2 so the chain continues past permission: from lastStep 1, playNext
        // gives playStep(3), then 5. A refusal (-2) already has abs 2 and stays as it is.
        if (Math.abs(getLastStep()) < STEP_ACCEPT_TO_GIVE_PERMISSION)
            notifyStepChanged(STEP_ACCEPT_TO_GIVE_PERMISSION);
        playNext();
    }

    private void notifyStepChanged(int value) {
        lastStep = value;
    }

    /**
     * Only the invite values 1, 3, 5, 7 and 9 have a scenario. Any other value, such as 11 after
     * the creation intro is accepted, falls to default, which sets lastStep to 2 and plays
     * nothing.
     */
    private void playStep(int step) {
        switch (step) {
            case STEP_INVITE_TO_GIVE_PERMISSION:
                showPermissionNeededDialog(getActivity());
                break;
            case STEP_PRESENT_UPDATE:
                // Step 3 shows nothing: playNext(-4) goes straight to playStep(5).
                playNext(STEP_PRESENT_UPDATE_PASSED);
                break;
            case STEP_INVITE_FIRST_PLAY:
                beginFirstPlayScenario();
                break;
            case STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS:
                beginKnowMoreAboutQcmFileScenario();
                break;
            case STEP_CREATION_INTRO:
                beginCreationIntroScenario();
                break;
            default:
                notifyStepChanged(STEP_ACCEPT_TO_GIVE_PERMISSION);
        }
    }

    /**
     * Shown when the user cancels the first-play target; a non-FragmentActivity cannot host the
     * dialog, so the tour just moves on to the play-mode target.
     */
    private void showCancelOnBoardingCautionDialog(final Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            targetSelectPlayMode(activity);
            return;
        }
        FragmentActivity ca = (FragmentActivity) activity;
        DialogUtils.buildMessageDialog(ca,
                LayoutIds.caution_dialog_icon,
                activity.getString(StringResources.cancel_onboarding_title),
                activity.getString(StringResources.cancel_onboarding_message),
                new String[]{
                        activity.getString(StringResources.cancel_onboarding_positive),
                        activity.getString(StringResources.cancel_onboarding_negative)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        // The positive button resumes the tour at the play-mode target; any other
                        // button ends it with reason 4.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            targetSelectPlayMode(activity);
                        else
                            notifyFinished(4);
                    }
                });
    }

    private void showCreationSpaceIntroDialog(final FragmentActivity activity) {
        if (pageHolder != null && pageHolder.getCurrentItem() != 0)
            return;

        // Set before the dialog opens so a finish or log taken while it is open reports step 9.
        notifyStepChanged(STEP_CREATION_INTRO);
        final AlertDialogFragment2 d = MessageDialog2.showDialog(activity,
                LayoutIds.onboarding_dialog_icon,
                activity.getString(StringResources.creation_intro_title),
                activity.getString(StringResources.creation_intro_message),
                new String[]{activity.getString(StringResources.creation_intro_positive), activity.getString(StringResources.creation_intro_negative)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        // Navigation happens only on the positive button with an ActivityHost;
                        // either way the tour then finishes with reason 2.
                        if (result == DialogInterface.BUTTON_POSITIVE && activity instanceof ActivityHost) {
                            notifyStepChanged(STEP_ACCEPT_CREATION_INTRO);
                            ((ActivityHost) activity).navigate(OnboardingNavigation.CREATION_SPACE, null);
                        }
                        notifyFinished(2);
                    }
                });

        d.setCancelable(false);
        d.setCanceledOnTouchOutside2(false);
        d.setCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling records -10 and ends the tour with reason 4, the same reason the
                // caution dialog uses for quitting.
                notifyStepChanged(STEP_CANCEL_CREATION_INTRO);
                notifyFinished(4);
            }
        });
    }

    private void showPermissionNeededDialog(final FragmentActivity activity) {
        if (pageHolder != null && pageHolder.getCurrentItem() != 0)
            return;

        // Registered before the permission check so process callbacks arrive even when no dialog
        // is shown; it is unregistered in notifyQcmFileStorageContainReady, onFinished,
        // onActivityDestroyed and onProcessFinished without an activity.
        QcmFileManager.getInstance().register(this);
        if (hasStoragePermission()) {
            // With permission and a filled list the chain goes on to playStep(3), then 5; with an
            // empty list it waits for the loaded packages first.
            if (page.getCount() > 0) {
                playNext(STEP_ACCEPT_TO_GIVE_PERMISSION);
            } else
                startPageUpdate(false);
            return;
        }

        final AlertDialogFragment2 d = MessageDialog2.showDialog(activity,
                LayoutIds.onboarding_dialog_icon,
                activity.getString(StringResources.storage_permission_title),
                activity.getString(StringResources.storage_permission_message).replace("\n", "<br/>"),
                new String[]{activity.getString(StringResources.storage_permission_button)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        // The dialog has one button, so any result loads the page; startPageUpdate
                        // checks permission again before moving on.
                        startPageUpdate(false);
                    }
                });

        d.setLinkClickListener(new links.LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, links.LinkDialog.LinkType linkType, String defaultMessage) {
                QcmMaker.getUserStorage().logSystemEvent("more_about_managing_storage");
                AboutActivity.launch(activity);
            }

            @Override
            public void onLongClick(String toast) {

            }
        });
        // Not cancelable by back press or outside touch, so the button is the only way out.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside2(false);
        notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);

    }

    /**
     * Whatever the user picks in the package menu, dismissing it leads, after 500 ms, to the
     * start-play target for the same package and row.
     */
    private void showPlayModeSelectorPopup(final Activity activity, View moreBtn, final QPackage qPackage, final int position) {
        page.showDefaultMenu(moreBtn, qPackage)
                .setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                targetStartPlay(activity, qPackage, position);
                            }
                        }, 500);
                    }
                });
    }

    private void showProgressDialog(String message) {
        // A new non-cancelable dialog is built only when none is showing; otherwise the open one
        // just gets the new message.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);

        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * After the page loads, a filled list continues to playStep(3), then 5 (first play), and an
     * empty one jumps to playStep(9) (creation intro). Without permission the callback does
     * nothing and the tour waits for the process callbacks.
     */
    private void startPageUpdate(boolean force) {
        page.setAutoRefreshEnabled(force);
        page.runWithLoaded(new ResultCallback2<List<QPackage>>() {
            @Override
            public void onComplete(List<QPackage> qPackages) {
                if (!hasStoragePermission())
                    return;
                if (qPackages != null && !qPackages.isEmpty()) {
                    playNext(STEP_ACCEPT_TO_GIVE_PERMISSION);
                } else {
                    playNext(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
                }
            }
        });
    }

    /**
     * Highlights a fixed 200 px square on screen rather than a view, placed from display size and
     * rotation.
     */
    private void targetClickWhenReadyForFirstPlay(final Activity activity) {
        int targetX, targetY;
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int orientation = display.getRotation();
        boolean portrait = !(orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270);
        if (portrait) {
            // Portrait on 1080x1920: x = 540, y = 1920 - 768 = 1152.
            targetX = (size.x / 2);
            targetY = (int) (size.y - size.y / 2.5);
        } else {
            // Landscape takes both coordinates from the width: on 1920x1080, x = 1920 - 768 = 1152
            // and y = 768.
            targetX = (int) (size.x - size.x / 2.5);
            targetY = (int) (size.x / 2.5);
        }

        int margin = 100;
        TapTarget target = TapTarget.forBounds(new Rect(targetX - margin, targetY - margin, targetX + margin, targetY + margin),
                activity.getString(StringResources.tap_target_first_play_title),
                activity.getString(StringResources.tap_target_first_play_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.tap_target_circle)
                .targetCircleColor(DimenIds.tap_target_text)
                .icon(activity.getResources().getDrawable(LayoutIds.first_play_target_icon))
                .textColor(android.R.color.black);
        // Landscape swaps in a different icon after the default one is set.
        if (!portrait)
            target.icon(activity.getResources().getDrawable(DrawableIds.tap_target_landscape));

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(target)
                .continueOnCancel(false)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        targetSelectPlayMode(activity);
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        showCancelOnBoardingCautionDialog(activity);
                    }
                });
        sequence.start();
    }

    /**
     * Second hint of the first-play path: points at the more button of row 0, and clicking it
     * opens the menu for item 0.
     */
    private void targetSelectPlayMode(final Activity activity) {

        RecyclerView.ViewHolder vh = page.getRecyclerView().findViewHolderForAdapterPosition(0);
        if (vh == null) return;

        final View anchor = vh.itemView.findViewById(StringIds.more_button);
        if (anchor == null) {
            return;
        }

        final TapTargetSequence seq = new TapTargetSequence(activity);
        seq.targets(TapTarget.forView(anchor, activity.getString(StringResources.tap_target_play_mode_title), activity.getString(StringResources.tap_target_play_mode_description)).dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.tap_target_circle)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(anchor.getId()))
                .listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                // Always uses the first item, matching the row 0 anchor above.
                QPackage qPackage = page.getItem(0);
                showPlayModeSelectorPopup(activity, anchor, qPackage, 0);
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        });
        seq.start();
    }

    /**
     * Last hint of the first-play path: points at the play button of the row whose menu was just
     * closed.
     */
    private void targetStartPlay(final Activity activity, QPackage qPackage, int position) {
        RecyclerView.ViewHolder vh = page.getRecyclerView().findViewHolderForAdapterPosition(position);
        if (vh == null) return;

        final View anchor = vh.itemView.findViewById(StringIds.play_button);
        if (anchor == null) {
            return;
        }

        QPackageConfig qPackageConfig = getPage().getPlayConfigurator().getConfig(qPackage);

        final TapTargetSequence seq = new TapTargetSequence(activity);
        seq.targets(TapTarget.forView(anchor, activity.getString(StringResources.tap_target_start_play_title),
                activity.getString(StringResources.tap_target_start_play_description, activity.getString(qPackageConfig.getPlayMode() == 0 ? StringResources.play_mode_default : StringResources.play_mode_other).toLowerCase()))
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.tap_target_circle)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(anchor.getId()))
                .listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                notifyStepChanged(STEP_ACCEPT_FIRST_PLAY);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                if (lastTarget.id() == anchor.getId()) {
                    // Clicks the real play button so tapping the highlight starts play.
                    anchor.performClick();
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                notifyStepChanged(STEP_CANCEL_FIRST_PLAY);
            }
        });
        seq.start();
        // Set after start; the listener later records 6 on finish or -6 on cancel.
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);

    }

    private void toast(String message) {
        // Without an activity there is no context for the toast, so it is skipped.
        if (getActivity() == null) {
            return;
        }

        ToastUtils.makeToast(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private boolean wasPlayFirstEditOnboarding() {
        // Checks the "create_first" onboarding of the "home" group; once that is done, the
        // creation intro is skipped.
        return OnboardingManager.isCompleted("home", "create_first");
    }

    @Override
    protected void onActivityDestroyed(Activity destroyedActivity) {
        // Unregisters so the file manager no longer calls back into an activity that is gone.
        QcmFileManager.getInstance().unregister(WelcomeV1Onboarding.this);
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
    protected void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    protected void onActivityStarted(Activity activity) {
        // On a restart, the tour resumes from lastStep, but only while the first page is shown.
        if (pageHolder != null && pageHolder.getCurrentItem() != 0)
            return;
        playNext();
    }

    @Override
    protected void onActivityStopped(Activity la) {
    }

    @Override
    protected void onEventDispatched(int event, Bundle data) {
        switch (event) {
            // For this event code the step is set from the current permission: 2 when granted,
            // otherwise -2. Nothing is played here; the next playNext continues from that step.
            case -406040016:
                notifyStepChanged(hasStoragePermission() ?
                        STEP_ACCEPT_TO_GIVE_PERMISSION :
                        STEP_REFUSE_TO_GIVE_PERMISSION);
                break;
        }
    }

    @Override
    protected boolean onFinished(int finishReason) {
        // Pending delayed scenarios are removed so none of them runs after the tour has ended.
        if (firstPlayScenarioRunnable != null)
            QcmMaker.removeFromMain(firstPlayScenarioRunnable);
        if (knowMoreAboutQcmFileScenarioRunnable != null)
            QcmMaker.removeFromMain(knowMoreAboutQcmFileScenarioRunnable);
        if (creationIntroRunnable != null)
            QcmMaker.removeFromMain(creationIntroRunnable);

        // Turns auto refresh back on, since the scenarios set it from startPageUpdate or after
        // their delay.
        page.setAutoRefreshEnabled(true);

        // The log records both the finish reason and lastStep, so it shows how far the user got.
        analytics.logOnboardingWithCause(this, finishReason, getLastStep());
        QcmFileManager.getInstance().unregister(this);

        return super.onFinished(finishReason);
    }

    @Override
    protected boolean onPrepare(final FragmentActivity host, Object[] args) {
        if (host instanceof PageHost) {
            pageHolder = (PageHost) host;
            int index = pageHolder.getCurrentItem();
            // A negative current index means no page is selected, so the tour is not prepared.
            if (index < 0) return false;
            Fragment frag = pageHolder.getFragment(index);
            if (frag instanceof QcmFileListFragment) {
                page = (QcmFileListFragment) frag;
                return true;
            }
        }

        // Hosts without a PageHost, or whose current page is not a file list, fall back to the
        // base preparation and leave page unset.
        return super.onPrepare(host, args);
    }

    @Override
    public void onProcessEnqueued(processing.Promise p, String processTag) {

    }

    @Override
    public void onProcessFinished(processing.Promise p, String processTag) {
        // Without an activity there is nothing to show, so it stops listening.
        if (getActivity() == null) {
            QcmFileManager.getInstance().unregister(WelcomeV1Onboarding.this);
            return;
        }
        // While the deploy started here runs, only the progress dialog is shown; its end dismisses it.
        if (demoDeploy != null && !demoDeploy.isDone()) {
            showProgressDialog(getActivity().getString(StringResources.demo_deploy_progress));
            return;
        }

        // A failed process leaves the step unchanged; after a success without permission the step
        // becomes -2.
        if (!p.isSucceeded())
            return;

        else if (!hasStoragePermission()) {
            notifyStepChanged(STEP_REFUSE_TO_GIVE_PERMISSION);
            return;
        }
    }

    @Override
    public void onProcessStarted(processing.Promise p, String processTag) {
        // Only with storage permission: demo content is deployed once, unless the first listed
        // package is already a demo package.
        if (hasStoragePermission()) {
            // The deployer comes from this QcmMaker call; its name is used as it stands.
            DemoDeployer deployer = QcmMaker.getInstance().previousActivityClass();
            if (demoDeployCalled || (page.getCount() > 0 && deployer.isDemoPackage(page.getItem(0)))) {
                return;
            }
            // The empty view is hidden so it does not show while demo content is being written.
            page.hideEmptyView();
            demoDeployCalled = true;
            (demoDeploy = deployer.deploy()).whenDone(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise ret) {
                    // When the deploy is done the chain continues from the permission step, then
                    // the progress dialog opened by onProcessFinished is dismissed if the activity
                    // is still alive.
                    notifyQcmFileStorageContainReady();
                    try {
                        if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // An error from the dismiss is only printed, so the tour still goes on.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onProcessStateChanged(processing.Promise p, String processTag, int state) {
    }

    @Override
    public void onReset() {
    }

    @Override
    protected void onStarted(FragmentActivity host) {
        // The logger must be set before playNext, because beginFirstPlayScenario and onFinished
        // read it; from lastStep 0, playNext runs step 1, the permission check.
        analytics = AnalyticsLogger.getInstance(host);
        playNext();
    }


}
