/*
 * Points the user at the network-open item of the toolbar menu with a single tap target, shown 800
 * ms after the onboarding starts. onStarted schedules the work; when it runs, it clears any
 * focused view and then builds the tap-target sequence. The sequence's listener writes the outcome
 * into lastStep and finishes the onboarding with a state code. onFinished logs that state through
 * the analytics logger captured in onStarted, then defers to the base class. The static helpers
 * only forward to the private instance methods.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import res.R;

public class PreviewNetworkOpenOnboarding extends Onboarding {
    public static final int STEP_PRESENTATION = 3;
    public static final int STEP_PRESENTATION_COMPLETED = 2;
    public static final int STEP_PRESENTATION_CANCELED = -2;
    public static final String NAME_ONBOARDING_NETWORK_OPEN = "network_open";
    /**
     * Delay in milliseconds between onStarted and showing the tap target.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;
    static final int STEP_INITIAL = 0;
    /**
     * Assigned in onStarted and null until then, which is why onFinished checks it.
     */
    AnalyticsLogger analytics;
    /**
     * Holds the last value passed to notifyStepChanged: 3 once the sequence starts, then 2 or -2
     * from the listener.
     */
    int lastStep = STEP_INITIAL;

    @Override
    protected void onStarted(FragmentActivity activity) {
        analytics = AnalyticsLogger.getInstance(activity);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable fires after the delay, so the activity may be closing by then. In
                // that case it returns without showing anything or finishing the onboarding.
                if(activity.isFinishing())
                    return;
                clearActivityFocus(PreviewNetworkOpenOnboarding.this, activity);
                // Any exception while building or starting the sequence ends the onboarding with
                // STEP_PRESENTATION as its state, instead of leaving it running.
                try {
                    driveDownloadMenuAttention(PreviewNetworkOpenOnboarding.this, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFinished(STEP_PRESENTATION);
                }
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Returns true only when a focused view existed and had its focus cleared; the runnable
     * ignores the result.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
            return true;
        }
        return false;
    }

    private void driveAttentionToDownloadMenuItem(FragmentActivity activity) {

        TapTargetSequence sequence = new TapTargetSequence(activity);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // The target's id equals the menu item id, so the highlighted target and the action run in
        // onSequenceStep refer to the same item.
        TapTarget[] targets = {
                TapTarget.forToolbarMenuItem(toolbar, R.id.action_network_open, activity.getString(R.string.onboarding_qcm_create_8_title), activity.getString(R.string.onboarding_qcm_create_8_detail))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
                        .id(R.id.action_network_open)
        };
        sequence
                .targets(targets)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // Cancellation records -2 but finishes with state 4, while completion
                        // finishes with 2.
                        notifyStepChanged(STEP_PRESENTATION_CANCELED);
                        notifyFinished(4);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_PRESENTATION_COMPLETED);
                        notifyFinished(STEP_PRESENTATION_COMPLETED);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // Runs the network-open menu action as if the user had chosen it, so
                        // tapping the highlight also performs the action.
                        toolbar.getMenu().performIdentifierAction(R.id.action_network_open, 0);
                    }
                });
        sequence.start();//Launch presentation
        // Runs right after start(), so lastStep is 3 while the target is shown; the listener
        // callbacks overwrite it later.
        notifyStepChanged(STEP_PRESENTATION);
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
        // If onStarted never ran, analytics is null and the state is not logged; the base class is
        // still called.
        if (analytics != null)
            analytics.logOnboarding(this, STATE);
        return super.onFinished(STATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onReset() {

    }

    private void notifyStepChanged(int STEP) {
        lastStep = STEP;
    }

    static boolean clearActivityFocus(PreviewNetworkOpenOnboarding previewNetworkOpenOnboarding, FragmentActivity activity) {
        return previewNetworkOpenOnboarding.clearFocus(activity);
    }

    static void driveDownloadMenuAttention(PreviewNetworkOpenOnboarding previewNetworkOpenOnboarding, FragmentActivity activity) {
        previewNetworkOpenOnboarding.driveAttentionToDownloadMenuItem(activity);
    }

    static void changeStep(PreviewNetworkOpenOnboarding previewNetworkOpenOnboarding, int STEP) {
        previewNetworkOpenOnboarding.notifyStepChanged(STEP);
    }
}
