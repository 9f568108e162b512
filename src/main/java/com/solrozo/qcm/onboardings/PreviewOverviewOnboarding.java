/*
 * Runs a staged tour of the quiz previewer. onPrepare admits only a QPackage whose "supports"
 * extra is absent, "all" or comma-separated; onStarted then waits 800 ms and shows an explanation
 * dialog. Accepting highlights the play-mode view after 200 ms, while declining asks whether to
 * stop, and stopping finishes with state 4. With live edition allowed, tapping play mode opens a
 * popup menu whose dismissal starts a sequence over the floating button and edit item, ending in a
 * conclusion dialog that finishes the onboarding. Otherwise the play-mode sequence finishes it
 * itself.
 */
package com.solrozo.qcm.onboardings;

import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialogs2.MessageDialog2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import res.R;

public class PreviewOverviewOnboarding extends Onboarding {
    public static final int STEP_GENERAL_PRESENTATION = 1;
    public static final int STEP_PLAY_MODE_PRESENTATION = 3;
    public static final int STEP_PLAY_MODE_PRESENTATION_COMPLETED = 2;
    public static final int STEP_PLAY_MODE_PRESENTATION_CANCELED = -2;
    /**
     * Shorter delay used between accepting the explanation dialog and highlighting play mode.
     */
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;
    private static final long DURATION_LATENCY_DEFAULT = 800;
    static final int STEP_INITIAL = 0;
    AnalyticsLogger analytics;

    /**
     * Last stage reached: 1 while the explanation dialog is up, 3 while play mode is highlighted,
     * then 2 or -2.
     */
    int lastStep = STEP_INITIAL;

    @Override
    protected void onStarted(FragmentActivity activity) {

        analytics = AnalyticsLogger.getInstance(activity);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may be finishing when the delay ends; then nothing is shown and the
                // onboarding is left unfinished.
                if(activity.isFinishing())
                    return;
                clearActivityFocus(PreviewOverviewOnboarding.this, activity);
                showPreviewExplanation(PreviewOverviewOnboarding.this, activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Returns true only when a focused view existed and was cleared; the callers here ignore the
     * result.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
            return true;
        }
        return false;
    }

    private void displayPreviewExplanation(FragmentActivity activity) {
        // The dialog offers a details button and a later button. Only a result equal to
        // Activity.RESULT_OK continues the tour; any other result opens the stop confirmation.
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, R.drawable.bs_material_dialog_info, activity.getString(R.string.qcm_preview_overview_title), activity.getString(R.string.qcm_preview_overview_detail) + "\n" + activity.getString(R.string.qcm_preview_overview_detail_functionalities), new String[]{activity.getString(R.string.onboarding_know_details), activity.getString(R.string.text_os_action_later)}, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                if (result == Activity.RESULT_OK) {
                    // Same finishing check as in onStarted, repeated because the activity can
                    // close during the 200 ms delay.
                    postDelayed(() -> {
                        if(activity.isFinishing())
                            return;
                        clearActivityFocus(PreviewOverviewOnboarding.this, activity);
                        driveAttentionOnPlayMode(PreviewOverviewOnboarding.this, activity);
                    }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                } else
                    CheckBoxDialog.showCheckDialogWithCallback(activity, R.drawable.bs_material_dialog_action_warning, activity.getString(R.string.text_stop_explanation), activity.getString(R.string.onboarding_firstPlay_skipping_conclusion) + " " + activity.getString(R.string.shared_qcmTestOnBoarding_conclusion), activity.getString(R.string.action_confirm), new String[]{activity.getString(R.string.text_yes), activity.getString(R.string.text_no)}, result2 -> {
                        int result1 = (int) result2;
                        // When the lowest bit of the check dialog's result is set, a toast is
                        // shown and the onboarding finishes with state 4. Any other value
                        // re-enters onComplete with RESULT_OK, so the tour resumes with the
                        // play-mode highlight as if the first dialog had been accepted.
                        if ((result1 & 1) != 0) {
                            Toast.makeText(activity, R.string.shared_qcmPlayOnboarding_skip, Toast.LENGTH_SHORT).show();
                            notifyFinished(4);
                        } else {
                            onComplete(Activity.RESULT_OK);
                        }
                    }).configureToggles(activity.getString(R.string.message_aurevoi_good_soon), -1);
            }
        });

        // Outside touches and cancellation are turned off, so the dialog is closed through its
        // buttons.
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        // The stage is recorded right after the dialog is shown, before any answer arrives.
        notifyStepChanged(STEP_GENERAL_PRESENTATION);
    }

    private void driveAttentionOnPLayMode(FragmentActivity activity) {
        // The previewer cast runs before the null check, so the host must be a PreviewerActivity.
        // Without the play-mode view, nothing is highlighted and lastStep stays at 1.
        View playMode = activity.findViewById(R.id.qcm_preview_action_publish_play);
        PreviewerActivity previewer = (PreviewerActivity) activity;
        if (playMode == null)
            return;
        TapTargetSequence sequence = new TapTargetSequence(activity);

        // The title is picked in order. Two or more played quizzes give play2; otherwise at least
        // one play session gives play3; otherwise play1 with " !" appended. For example, 1 played
        // quiz and 3 sessions selects play3.
        int playSessionCount = analytics.getPlaySessionCount();
        sequence
                .targets(TapTarget.forView(playMode, analytics.getPlayedQuizCount() >= 2 ? activity.getString(R.string.qcm_preview_overview_play2_title) : playSessionCount >= 1 ? activity.getString(R.string.qcm_preview_overview_play3_title) : activity.getString(R.string.qcm_preview_overview_play1_title) + " !", activity.getString(R.string.qcm_preview_overview_play_detail))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
                        .id(playMode.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_CANCELED);
                        // With live edition allowed, finishing is left to the conclusion dialog at
                        // the end of the toolbar sequence, so only the stage is recorded here.
                        if (!previewer.isLiveEditionAllowed())
                            notifyFinished(4);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
                        // Same rule as cancellation: finish with 2 only when live edition is not
                        // allowed.
                        if (!previewer.isLiveEditionAllowed())
                            notifyFinished(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // With live edition allowed, the previewer's popup menu opens on the
                        // play-mode view, and dismissing that menu starts the toolbar sequence.
                        // Otherwise the view is clicked as if tapped directly.
                        if (lastTarget.id() == playMode.getId()) {
                            if (previewer.isLiveEditionAllowed())
                                previewer
                                        .createPopupMenu(playMode)
                                        .setOnDismissListener(new PopupMenu.OnDismissListener() {
                                            @Override
                                            public void onDismiss(PopupMenu popupMenu) {
                                                runActionBarMenuTargeting(PreviewOverviewOnboarding.this, previewer);
                                            }
                                        });
                            else
                                playMode.performClick();
                        }
                    }
                });
        sequence
                .continueOnCancel(true)
                .start();//Launch presentation
        // Set after start(), so lastStep is 3 until the listener writes 2 or -2.
        notifyStepChanged(STEP_PLAY_MODE_PRESENTATION);
    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected boolean onFinished(int STATE) {
        // Null until onStarted assigns it; in that case the state is not logged.
        if (analytics != null)
            analytics.logOnboarding(this, STATE);
        return super.onFinished(STATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Forwards to the private clearFocus; the other static helpers below forward to their private
     * counterparts the same way.
     */
    static boolean clearActivityFocus(PreviewOverviewOnboarding previewOverviewOnboarding, FragmentActivity activity) {
        return previewOverviewOnboarding.clearFocus(activity);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extra) {
        // Runs only when index 0 of extra holds a QPackage whose summary "supports" value is null,
        // "all" or contains a comma. For example, "a,b" defers to the base onPrepare, while a
        // single value without a comma returns false.
        if (extra.length > 0 && extra[0] != null && extra[0] instanceof QPackage) {
            QPackage pack = (QPackage) extra[0];
            String fmSupport = pack.getSummary().getStringExtra("supports");
            if (fmSupport == null || "all".equals(fmSupport) || fmSupport.contains(",")) {
                return super.onPrepare(activity, extra);
            }
        }
        return false;
    }


    @Override
    public void onReset() {

    }

    static void showConclusionDialog(PreviewOverviewOnboarding previewOverviewOnboarding, PreviewerActivity activity) {
        previewOverviewOnboarding.displayConclusionDialog(activity);
    }

    private void displayConclusionDialog(PreviewerActivity activity) {
        String text = activity.getString(R.string.shared_qcmPlayOnboarding_ending);
        // The training-mode note is appended when no quiz has been played yet, or when the manager
        // reports the home "welcome_v2" onboarding completed.
        if (QcmMaker.getUserStorage().getPlayedQuizCount() <= 0 || getManager().isCompleted("home", "welcome_v2"))
            text += "\n\n" + activity.getString(R.string.shared_qcmPlayOnboarding_trainingModeInfo);

        // The dialog locks orientation, keeps the screen on and is not cancelable, so its button
        // callback is what ends the tour.
        MessageDialog2.showInfoWithCallback(activity, R.drawable.bs_material_dialog_info, activity.getString(R.string.text_find_details), text, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                // Closing the conclusion records STEP_PLAY_MODE_PRESENTATION_COMPLETED in
                // lastStep and finishes the onboarding.
                changeStep(PreviewOverviewOnboarding.this, STEP_PLAY_MODE_PRESENTATION_COMPLETED);
                notifyFinished(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
            }
        }).setLockOrientation(true).setKeepScreenOn3(true).setCancelable(false);
    }

    static void showPreviewExplanation(PreviewOverviewOnboarding previewOverviewOnboarding, FragmentActivity activity) {
        previewOverviewOnboarding.displayPreviewExplanation(activity);
    }

    static void driveAttentionOnPlayMode(PreviewOverviewOnboarding previewOverviewOnboarding, FragmentActivity activity) {
        previewOverviewOnboarding.driveAttentionOnPLayMode(activity);
    }

    private void notifyStepChanged(int STEP) {
        lastStep = STEP;
    }

    static void changeStep(PreviewOverviewOnboarding previewOverviewOnboarding, int STEP) {
        previewOverviewOnboarding.notifyStepChanged(STEP);
    }

    static void runActionBarMenuTargeting(PreviewOverviewOnboarding previewOverviewOnboarding, PreviewerActivity activity) {
        previewOverviewOnboarding.startActionBarMenuTapTargeting(activity);
    }

    /**
     * Second stage, reached from the popup menu dismissal in the play-mode step. Without a toolbar
     * it returns, and nothing finishes the onboarding.
     */
    private void startActionBarMenuTapTargeting(PreviewerActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null)
            return;

        // Two targets in order: the floating button, then the edit item of the toolbar menu. The
        // first target's id is read back from the found view.
        TapTarget[] targets = {
                TapTarget.forView(activity.findViewById(R.id.fab), activity.getString(R.string.qcm_preview_overview_edit_fam_title), activity.getString(R.string.qcm_preview_overview_edit_fam_detail)).dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true).textColor(android.R.color.black)
                        .id(activity.findViewById(R.id.fab).getId()),
                TapTarget.forToolbarMenuItem(toolbar, R.id.button_edit_qcm, activity.getString(R.string.qcm_preview_overview_edit_maker_title), activity.getString(R.string.qcm_preview_overview_edit_maker_detail))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
        };
        TapTargetSequence sequence = new TapTargetSequence(activity);
        // Cancelling a target is ignored and the sequence continues; only reaching the end shows
        // the conclusion dialog.
        sequence
                .targets(targets)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {

                    }

                    @Override
                    public void onSequenceFinish() {
                        // The conclusion dialog's callback records the completed stage and
                        // finishes the onboarding.
                        showConclusionDialog(PreviewOverviewOnboarding.this, activity);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }
                });
        sequence.start();//Launch presentation
    }
}
