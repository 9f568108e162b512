/*
 * Draws attention to the toolbar's patch menu item for a package passed in at preparation. If the
 * user taps the highlighted item, it shows a delete confirmation for that package. Not tapping the
 * item, completing the dialog or cancelling it all finish with result 2. onFinished then chains to
 * ManageCompatibilityOnboarding in join mode for the same package. onPrepare refuses to start
 * unless the first argument is a QPackage. onStarted waits a default delay before showing the
 * target.
 */
package com.solrozo.qcm.onboardings;

import callbacks.ResultCallback2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.resources3.DimenIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import app.dialogs2.QcmDialogs;

public class RemovePatchOnboarding extends Onboarding {
    public static  String NAME = "remove_patch";
    private static final long DURATION_LATENCY_DEFAULT = 800;
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    AnalyticsLogger analytics;

    /**
     * Package set by onPrepare and used by both the dialog and the chained onboarding.
     */
    QPackage targetQp ;

    @Override
    public void onReset() {

    }

    private boolean clearFocus(final FragmentActivity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            return true;
        }
        return false;
    }
    private void displayRemovePatchDialog(final FragmentActivity activity) {


        // The package is passed to the dialog as a QcmFile.
        QcmDialogs.showDeleteConfirm(activity, (QcmFile) targetQp, new ResultCallback2<Integer>() {

            @Override
            public void onComplete(Integer which) {
                // The event name carries the dialog result; for example, a result of 255 logs
                // "fix_compatibility_255".
                analytics.logSystemEvent("fix_compatibility_" + which);
                // Only this result refreshes the options menu, so the toolbar reflects the change.
                if(which == 255)
                    activity.invalidateOptionsMenu();

                notifyFinished(2);

            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyFinished(2);
            }
        });
    }

    /**
     * Returns early and shows nothing when the toolbar, its menu or a visible patch item is
     * missing, or when the activity is finishing.
     */
    private void driveAttentionOnPatchItemMenu(final FragmentActivity activity) {

        final Toolbar toolbar = ((Toolbar) activity.findViewById(StringIds.toolbar));
        if(toolbar == null || activity.isFinishing())
            return;
        Menu menu = toolbar.getMenu();
        if(menu == null)
            return;

        MenuItem item = menu.findItem(StringIds.menu_patch);

        if(item == null || !item.isVisible())
            return;

        TapTargetSequence sequence = new TapTargetSequence(activity);

        TapTarget[] taptargets = new TapTarget[]{
                TapTarget.forToolbarMenuItem(toolbar, StringIds.menu_patch, activity.getString(StringResources.remove_patch_title) + "?", activity.getString(StringResources.remove_patch_description))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(DimenIds.onboarding_tap_target)
                        .targetCircleColor(android.R.color.white)
                        .transparentTarget(true)
                        .textColor(android.R.color.black)
                        .id(toolbar.getId()),
        };

        sequence.targets(taptargets).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                // A tap on the item opens the confirmation dialog. Any other dismissal finishes
                // with result 2, which still leads to the compatibility onboarding.
                if (lastTarget.id() == toolbar.getId()){
                    if(targetClicked){
                        displayRemovePatchDialog(activity);
                    } else {
                        notifyFinished(2);
                    }
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        });

        sequence.start();

    }
    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected boolean onFinished(int result) {
        // Logged as an onboarding step rather than a full onboarding.
        if(analytics != null)
            analytics.logOnboardingStep(this, result);
        if(targetQp != null) {
            // With a package set, result 2 starts ManageCompatibilityOnboarding on the project
            // viewer in join mode for the same package. Result 1 returns false without calling the
            // base class.
            if (result == 2)
                getManager().start(getActivity(), "project_viewer", ManageCompatibilityOnboarding.NAME, true, targetQp, ManageCompatibilityOnboarding.MODE_JOIN);

            if (result == 1)
                return false;
        }
        return super.onFinished(result);
    }

    @Override
    protected boolean onPrepare(final FragmentActivity activity, Object[] args) {
        // Without a QPackage as the first argument, preparation fails before the base class is
        // consulted.
        if(args.length > 0 && args[0] != null && args[0] instanceof QPackage)
            targetQp = (QPackage) args[0];
        else
            return false;

        return super.onPrepare(activity, args);
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        // The logger is fetched before the target can appear, because the dialog callback uses it
        // without a null check.
        analytics = AnalyticsLogger.getInstance(activity);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                clearFocus(activity);
               driveAttentionOnPatchItemMenu(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

}
