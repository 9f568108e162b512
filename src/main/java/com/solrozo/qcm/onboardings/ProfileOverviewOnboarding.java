/*
 * Introduces the profile screen. 800 ms after start, a dialog explains the profile, and closing it
 * highlights the tabs view with a single tap target. Finishing or cancelling that target ends the
 * onboarding with state 2. onFinished logs the state when an activity is available, then defers to
 * the base class.
 */
package com.solrozo.qcm.onboardings;

import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialogs2.MessageDialog2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import res.R;

public class ProfileOverviewOnboarding extends Onboarding {
    public static final String NAME = "overview";

    @Override
    protected void onStarted(FragmentActivity activity) {
        // Runs 800 ms after start, with no check on the activity's state before showing the
        // dialog.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a skip button is offered, and onComplete ignores which result arrives and
                // moves on to the tabs target.
                AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, R.drawable.bs_material_dialog_profile, activity.getString(R.string.onboarding_profile_overview_title), activity.getString(R.string.onboarding_profile_overview_detail), new String[]{activity.getString(R.string.text_action_skip)}, new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        showSaveEditionTapTarget(ProfileOverviewOnboarding.this, activity);
                    }
                });
                // Outside touches and cancellation are off, so the dialog closes through its
                // button.
                dialog.setCanceledOnTouchOutside2(false);
                dialog.setCancelable(false);
            }
        }, 800);
    }

    static void showSaveEditionTapTarget(ProfileOverviewOnboarding profileOverviewOnboarding, FragmentActivity activity) {
        profileOverviewOnboarding.displaySaveEditionTapTarget(activity);
    }

    private void displaySaveEditionTapTarget(FragmentActivity activity) {
        // Stops here when the activity closed while the dialog was shown; the onboarding then
        // remains unfinished.
        if (activity.isFinishing())
            return;
        View tabsView = activity.findViewById(R.id.tabs);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        // The tabs view must exist, because its id is read for the target id; a null view throws
        // here.
        TapTarget[] targets = {
                TapTarget.forView(tabsView, activity.getString(R.string.onboarding_profile_tab_title), activity.getString(R.string.onboarding_profile_tab_detail))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
                        .id(tabsView.getId())
        };
        sequence
                .targets(targets)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // Cancel and finish use the same state, 2.
                        notifyFinished(2);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(2);
                    }

                    // Taps on the target trigger no extra action here.
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }
                });
        sequence.start();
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
        // Analytics is looked up on each call from the current activity; without one, only the
        // base class runs.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AnalyticsLogger analytics = AnalyticsLogger.getInstance(activity);
            if (analytics != null)
                analytics.logOnboarding(this, STATE);
        }
        return super.onFinished(STATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onReset() {

    }
}
