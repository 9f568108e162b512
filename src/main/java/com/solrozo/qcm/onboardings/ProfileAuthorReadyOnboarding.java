/*
 * Congratulates the user on a publishing account, then points at the toolbar's navigation icon.
 * onStarted shows a dialog whose text includes the user's display name and an intro chosen by
 * workspace mode. Closing it leads to one tap target, and tapping that target finishes the
 * activity. Finishing and cancelling the sequence both end the onboarding with state 2, and
 * onFinished logs the state when an activity is still available.
 */
package com.solrozo.qcm.onboardings;

import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import data.DataManager;

import res.R;

public class ProfileAuthorReadyOnboarding extends Onboarding {
    public static final String NAME = "author_ready";

    @Override
    protected void onStarted(FragmentActivity activity) {
        // DUAL workspace mode selects the second intro text; any other mode selects the first.
        final int intro = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL ? R.string.onboarding_publishAccount_info_2 : R.string.onboarding_publishAccount_info_1;
        // Only a skip button is offered and onComplete ignores the result, so the dialog closing
        // through its callback always leads to the tap target.
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, R.drawable.bs_material_dialog_info, activity.getString(R.string.onboarding_publishAccount_congratulation), activity.getString(R.string.onboarding_publishAccount_info, DataManager.getUser().getDisplayName(), activity.getString(intro)), new String[]{activity.getString(R.string.text_action_skip)}, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                showSaveEditionTapTarget(ProfileAuthorReadyOnboarding.this, activity);
            }
        });
        // Outside touches and cancellation are turned off, so the dialog is left through its
        // button.
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
    }

    private void displaySaveEditionTapTarget(FragmentActivity activity) {
        // Guards the case where the activity closed while the dialog was up; the onboarding then
        // stays unfinished.
        if (activity.isFinishing())
            return;
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        // The target id is android.R.id.home, the platform id for the toolbar's navigation button.
        TapTarget[] targets = {
                TapTarget.forToolbarNavigationIcon(toolbar, activity.getString(R.string.onboarding_publishAccount_fab_title), activity.getString(R.string.onboarding_publishAccount_fab_detail))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
                        .id(android.R.id.home)
        };
        sequence
                .targets(targets)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // Cancel and finish pass the same state, 2, so the logged analytics do not
                        // distinguish them.
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // Tapping the highlighted icon finishes the activity unless it is already
                        // finishing.
                        if (activity != null && !activity.isFinishing())
                            activity.finish();
                    }
                });
        sequence.start();
    }

    static void showSaveEditionTapTarget(ProfileAuthorReadyOnboarding profileAuthorReadyOnboarding, FragmentActivity activity) {
        profileAuthorReadyOnboarding.displaySaveEditionTapTarget(activity);
    }

    @Override
    protected boolean onFinished(int STATE) {
        // The logger is fetched from the current activity on each call; with no activity the state
        // is not logged, but the base class still runs.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AnalyticsLogger analytics = AnalyticsLogger.getInstance(activity);
            if (analytics != null)
                analytics.logOnboarding(this, STATE);
        }
        return super.onFinished(STATE);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onReset() {

    }
}
