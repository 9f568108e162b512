/*
 * Runs the tour in steps. onPrepare takes the package and the mode from the arguments. onStarted
 * waits, with no delay in join mode, then looks up the toolbar item if the activity is still
 * alive. It then either ends the tour at once or shows a one-target tap sequence, and the
 * sequence's listener picks the finishing code.
 */
package com.solrozo.qcm.onboardings;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import app.resources3.DimenIds;
import app.resources3.StringIds;
import res.Ids;

/**
 * Points at the project viewer's "manage compatibility" toolbar item for a given package; a tap
 * on the target opens that item's screen. Finishes with 1 when the item was opened, 2 otherwise.
 * In join mode it follows the remove-patch tour.
 */
public class ManageCompatibilityOnboarding extends Onboarding {
    /**
     * Tour name looked up under the "project_viewer" group by isEnable.
     */
    public static final String NAME = "manage_compatibility";
    /** Started right after another tour (RemovePatchOnboarding), with no extra delay. */
    public static final int MODE_JOIN = 1;
    /**
     * Delay in milliseconds before the target shows when the tour is not joined to another one.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;

    /**
     * The package passed first in the arguments; onPrepare refuses to start without one.
     */
    QPackage targetQp;
    /**
     * MODE_JOIN or 0; any other Integer argument is kept as it is and gets the default delay.
     */
    int mode;

    /**
     * Whether the tour is still to be shown (it was never finished).
     */
    public static boolean isEnable() {
        return OnboardingManager.shouldShow("project_viewer", NAME);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        // A QPackage must come first; an Integer after it is the mode.
        if (args.length > 0 && args[0] instanceof QPackage)
            targetQp = (QPackage) args[0];
        else
            return false;
        // A missing or non-Integer second argument gives mode 0, e.g. args {qp, "x"} gives mode 0
        // and an 800 ms delay.
        mode = args.length > 1 && args[1] instanceof Integer ? (Integer) args[1] : 0;
        return super.onPrepare(activity, args);
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        postDelayed(() -> {
            // The delay can outlast the activity; for a finishing activity no target is shown and
            // notifyFinished is not called.
            if (!activity.isFinishing())
                driveAttentionOnCompatibilityItem(activity);
        }, mode == MODE_JOIN ? 0 : DURATION_LATENCY_DEFAULT);
    }

    private void driveAttentionOnCompatibilityItem(final FragmentActivity activity) {
        final Toolbar toolbar = activity.findViewById(StringIds.toolbar);
        Menu menu = toolbar != null ? toolbar.getMenu() : null;
        final MenuItem item = menu != null ? menu.findItem(Ids.action_manage_compatibility) : null;
        // Any missing link (no toolbar, no menu, no item) or a hidden item ends the tour with 2
        // instead of pointing at nothing.
        if (item == null || !item.isVisible()) {
            notifyFinished(2);
            return;
        }
        // With continueOnCancel set, a tap outside the target reaches onSequenceStep with
        // targetClicked false rather than cancelling the sequence.
        new TapTargetSequence(activity)
                .targets(TapTarget.forToolbarMenuItem(toolbar, Ids.action_manage_compatibility,
                                activity.getString(R.string.manage_compatibility_title),
                                activity.getString(R.string.manage_compatibility_description))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(DimenIds.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
                        .id(toolbar.getId()))
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    // The step callback has already reported the outcome for the single target.
                    @Override
                    public void onSequenceFinish() {
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        if (targetClicked) {
                            // Runs the item's own menu action as if the user had chosen it, then
                            // reports success.
                            activity.onOptionsItemSelected(item);
                            notifyFinished(1);
                        } else {
                            notifyFinished(2);
                        }
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // A cancelled sequence ends the tour as not opened.
                        notifyFinished(2);
                    }
                })
                .start();
    }
}
