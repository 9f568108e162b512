/*
 * Walks the user through the project viewer screen in three stages. After a start delay it shows
 * an explanation dialog with start and cancel buttons. If the user starts, it builds a tap-target
 * sequence over the picture, the build menu item when visible, the overflow menu and the play
 * button. When that sequence ends it shows an ending dialog whose button animates a highlighted
 * view. Creation and play counts from the analytics logger switch titles to repeat-visit wording.
 * onStarted holds dialogs through DialogHelper and onFinished releases them.
 */
package com.solrozo.qcm.onboardings;

import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.solrozo.qcm.activities.PackageHost;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.DimenIds;
import app.resources3.AttrIds;

import app.dialogs2.MessageDialog2;

import java.util.ArrayList;
import java.util.List;

import utils.DialogHelper;
import utils.StringUtils;

public class ProjectViewerOverviewOnboarding extends Onboarding {
    public static final String NAME = "overview";
    /**
     * Delay before the explanation dialog appears after onStarted.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;
    /**
     * Shorter delay between accepting the explanation dialog and starting the tap-target sequence.
     */
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;
    static final int STEP_INITIAL = 0;

    /**
     * Last step passed to notifyStepChanged, starting at STEP_INITIAL.
     */
    int lastStep = STEP_INITIAL;

    /**
     * Set in onStarted; the create methods read it without a null check, so they rely on onStarted
     * having run first, while onFinished checks for null.
     */
    AnalyticsLogger analytics;

    @Override
    public void onReset() {

    }

    /**
     * Drops focus from the currently focused view, if there is one, before a dialog or the
     * sequence appears. Returns true only when a view was cleared; callers here ignore the result.
     */
    private boolean clearFocus(final FragmentActivity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Returns null when the layout has no toolbar. The title switches to the repeat wording once
     * two or more projects have been created: a count of 1 gives build_title, a count of 2 gives
     * build_title_again. The menu item id is set as the target id.
     */
    private TapTarget createMenuBuildTapTarget(final FragmentActivity activity) {
        Toolbar toolbar = ((Toolbar) activity.findViewById(StringIds.toolbar));
        if (toolbar == null) return null;
        int nbrTime = analytics.getCreatedProjectCount();
        String message = nbrTime >= 2 ? activity.getString(StringResources.build_title_again) : activity.getString(StringResources.build_title);
        return TapTarget
                .forToolbarMenuItem(toolbar, StringIds.menu_build, message, activity.getString(StringResources.build_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.onboarding_tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(StringIds.menu_build);
    }

    /**
     * Targets the toolbar's overflow button with a fixed title and description, or returns null
     * without a toolbar. No id is set on this target.
     */
    private TapTarget createMenuOverflowTapTarget(final FragmentActivity activity) {
        Toolbar toolbar = ((Toolbar) activity.findViewById(StringIds.toolbar));
        if (toolbar == null) return null;
        return TapTarget
                .forToolbarOverflow(toolbar, activity.getString(StringResources.overflow_title), activity.getString(StringResources.overflow_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.onboarding_tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black);
    }

    /**
     * The title is picture_title_again once there have been two or more play sessions. Otherwise
     * it is picture_edit when the summary has a non-empty icon URI, else picture_title. The
     * description follows the icon alone. Example: 0 sessions with an icon set gives picture_edit
     * for both the title and the description.
     */
    private TapTarget createMenuPictureTapTarget(final FragmentActivity activity, final QPackage qp) {
        Toolbar toolbar = ((Toolbar) activity.findViewById(StringIds.toolbar));
        if (toolbar == null) return null;
        int nbrTime = analytics.getPlaySessionCount();
        boolean hasPicture = !StringUtils.isEmpty(qp.getSummary().getIconUri());
        String message = nbrTime >= 2 ? activity.getString(StringResources.picture_title_again) : activity.getString(hasPicture ? StringResources.picture_edit : StringResources.picture_title);
        return TapTarget
                .forToolbarMenuItem(toolbar, StringIds.menu_picture, message, activity.getString(hasPicture ? StringResources.picture_edit : StringResources.picture_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.onboarding_tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(StringIds.menu_picture);
    }

    /**
     * Points at the picture view in the layout rather than a menu item. startTapTargetSequence
     * uses it when the picture menu item is hidden and no icon is set.
     */
    private TapTarget createPictureTapTarget(final FragmentActivity activity) {
        final View view = activity.findViewById(StringIds.picture);
        if (view == null) return null;
        return TapTarget.forView(view, activity.getString(StringResources.picture_title), activity.getString(StringResources.picture_description))
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.onboarding_tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    /**
     * nqs is the package's total question count, or 0 when the package or its summary is missing.
     * Zero selects play_description_empty. From the second play session on, the title becomes
     * play_title_again with " !" appended.
     */
    private TapTarget createPlayButtonTapTarget(final FragmentActivity activity, QPackage qp) {
        final View view = activity.findViewById(StringIds.play);
        if (view == null) return null;
        int nqs = qp != null && qp.getSummary() != null ? qp.getSummary().getConfig().getTotalQuestionCount() : 0;
        String message = analytics.getPlaySessionCount() >= 2 ? activity.getString(StringResources.play_title_again) + " !" : activity.getString(StringResources.play_title);
        return TapTarget.forView(view, message, activity.getString(nqs > 0 ? StringResources.play_description : StringResources.play_description_empty))
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.onboarding_tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    /**
     * The hint line under the ending message depends on whether the package has any questions,
     * counted as in createPlayButtonTapTarget.
     */
    private void displayOverviewEndingDialog(final FragmentActivity activity, QPackage qp) {
        int nqs = qp != null && qp.getSummary() != null ? qp.getSummary().getConfig().getTotalQuestionCount() : 0;

        final AlertDialogFragment2 dialog = MessageDialog2.showInfoWithCallback(activity,
                LayoutIds.onboarding_icon,
                activity.getString(StringResources.overview_end_title),
                activity.getString(StringResources.overview_end_message) + "\n\n" + activity.getString(nqs > 0 ? StringResources.overview_end_hint : StringResources.overview_end_hint_empty),
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        // Once the user answers, waits briefly and then runs the highlight
                        // animation on overview_highlight.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may be finishing by the time this runs, in which
                                // case nothing is animated.
                                if (activity.isFinishing()) return;
                                try {
                                    View view = activity.findViewById(StringIds.overview_highlight);
                                    if (view != null) {
                                        view.setAnimation(AnimationUtils.loadAnimation(activity, AttrIds.onboarding_highlight));
                                        view.getAnimation().startNow();
                                    }
                                } catch (Exception exo) {
                                    exo.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                });

        // The dialog cannot be dismissed by touching outside or by back, so only its button closes
        // it.
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);

        // The onboarding is reported finished with result 2 as soon as the dialog is shown, not
        // when it is dismissed.
        notifyFinished(2);
    }

    /**
     * The positive button leads to the tap-target sequence after a short delay. Any other button
     * finishes the onboarding with result 4.
     */
    private void displayPreviewExplanation(final FragmentActivity activity) {
        final AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity,
                LayoutIds.onboarding_icon,
                activity.getString(StringResources.preview_title),
                activity.getString(StringResources.preview_message),
                new String[]{
                        activity.getString(StringResources.action_start) + " !",
                        activity.getString(StringResources.action_cancel)
                },
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(final Integer which) {
                        // which is an Integer unboxed for the comparison with the platform's
                        // positive-button constant.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing()) return;

                                    clearFocus(activity);
                                    startTapTargetSequence(activity);

                                }
                            }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                        } else {
                            notifyFinished(4);
                        }
                    }
                });
        // The dialog cannot be dismissed outside its buttons, so one of the two branches always
        // runs.
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
    }

    /**
     * Only records the step in lastStep.
     */
    private void notifyStepChanged(int step) {
        this.lastStep = step;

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

    /**
     * Releases the dialog hold taken in onStarted and logs the result when the analytics logger
     * was obtained, then lets the base class finish.
     */
    @Override
    protected boolean onFinished(int result) {
        DialogHelper.release(getActivity());


        if (analytics != null)
            analytics.logOnboarding(this, result);
        return super.onFinished(result);
    }

    /**
     * The order matters: dialogs are held first, and the analytics logger is fetched before any
     * tap target is built, because the create methods read it. The explanation dialog follows
     * after the default delay, unless the activity is finishing.
     */
    @Override
    protected void onStarted(final FragmentActivity activity) {
        DialogHelper.hold(activity);
        analytics = AnalyticsLogger.getInstance(activity);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                clearFocus(activity);
                displayPreviewExplanation(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * The package comes from the activity only when it is a PackageHost. Targets are queued in
     * this order: picture (menu item or view), build item when visible, overflow, play.
     * continueOnCancel lets a dismissed target move on to the next one instead of stopping the
     * sequence.
     */
    private void startTapTargetSequence(final FragmentActivity activity) {

        Toolbar toolbar = activity.findViewById(StringIds.toolbar);

        final QPackage qp = activity instanceof PackageHost ? ((PackageHost) activity).getQPackage() : null;
        MenuItem pictureItem = toolbar.getMenu().findItem(StringIds.menu_picture);
        MenuItem modoItem = toolbar.getMenu().findItem(StringIds.menu_build);

        // A missing item and a hidden item are both treated as not visible.
        boolean isPictureMenuItemVisible = pictureItem != null && pictureItem.isVisible();
        boolean isModoMenuItemVisible = modoItem != null && modoItem.isVisible();

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.continueOnCancel(true);

        List<TapTarget> taptargetList = new ArrayList<>();

        // Without a visible picture menu item and without an icon, point at the picture view instead
        if (!isPictureMenuItemVisible && StringUtils.isEmpty(qp.getSummary().getIconUri())) {
            taptargetList.add(createPictureTapTarget(activity));
        } else
            taptargetList.add(createMenuPictureTapTarget(activity, qp));

        if (isModoMenuItemVisible) {
            taptargetList.add(createMenuBuildTapTarget(activity));
        }

        taptargetList.add(createMenuOverflowTapTarget(activity));
        taptargetList.add(createPlayButtonTapTarget(activity, qp));

        final QPackage finalQp = qp;
        sequence.targets(taptargetList.toArray(new TapTarget[taptargetList.size()])).listener(new TapTargetSequence.Listener() {
            // The ending dialog follows only a completed sequence, after a short pause, and only
            // while the activity is alive.
            @Override
            public void onSequenceFinish() {
                //Display the ending dialog
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing())
                            return;

                        displayOverviewEndingDialog(activity, finalQp);
                    }
                }, 500);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        });

        sequence.start();
    }

}
