/*
 * Highlights navigation drawer entries on the home screen: the rate entry, the primary entry and
 * the social entry. If it is started from any other activity, onPrepare relaunches the home screen
 * with this onboarding and finishes the current one. onStarted registers a one-shot drawer
 * listener and then opens the drawer after a delay. Once the drawer is open, the listener scrolls
 * the drawer's list toward its end and waits until scrolling is idle. It then looks up the
 * entries' row views and runs a tap-target sequence, which finishes the onboarding with result 2.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import app.resources3.DimenIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import java.util.ArrayList;
import java.util.List;

public class RateUsLaterOnboarding extends Onboarding {
    public static final String NAME = "rate_us_later";
    /**
     * Maps menu item ids to the drawer row views found for them. displayTapTarget rebuilds it on
     * each call.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();

    @Override
    public void onReset() {

    }

    /**
     * Shared styling for every target here; the target id is the view's own id.
     */
    private TapTarget createTapTarget(View view, String title, String description) {
        return TapTarget.forView(view, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.onboarding_tap_target)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    /**
     * The first child of the navigation view is taken to be its list, and a failed cast leaves it
     * null. Only rows currently attached to the list can be found, which is why onStarted scrolls
     * the list before this runs. The rate and social targets are added only when their row is
     * found and visible. The primary target is always added. Order: rate, primary, social.
     */
    private void displayTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing()) return;
        NavigationView navigationView = ((NavigationView) activity.findViewById(StringIds.navigation_view));

        RecyclerView recyclerView;
        try {
            recyclerView = ((RecyclerView) navigationView.getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            recyclerView = null;
        }
        idViewSparseArray = getIdViewSparseArray(recyclerView, new int[]{StringIds.nav_rate, StringIds.nav_primary, StringIds.nav_facebook});

        TapTargetSequence sequence = new TapTargetSequence(activity);
        List<TapTarget> taptargetList = new ArrayList<>();

        View rateItemView = idViewSparseArray.get(StringIds.nav_rate);
        View fbItemView = idViewSparseArray.get(StringIds.nav_facebook);
        if (rateItemView != null && rateItemView.getVisibility() == View.VISIBLE)
            taptargetList.add(createTapTarget(rateItemView, activity.getString(StringResources.rate_title), activity.getString(StringResources.rate_description)));

        taptargetList.add(createTapTarget(idViewSparseArray.get(StringIds.nav_primary), activity.getString(StringResources.primary_title), activity.getString(StringResources.primary_description)));
        if (fbItemView != null && fbItemView.getVisibility() == View.VISIBLE)
            taptargetList.add(createTapTarget(fbItemView, activity.getString(StringResources.facebook_title), activity.getString(StringResources.facebook_description)));
        // continueOnCancel lets a dismissed target move on, so the finish callback also follows
        // targets the user dismissed.
        sequence.targets(taptargetList);


        sequence.continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                //Complete after interaction
                notifyFinished(2);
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
     * This class keeps no analytics field, so the logger is fetched from the activity here.
     * Logging is skipped when there is no activity.
     */
    @Override
    protected boolean onFinished(int result) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            AnalyticsLogger analytics = AnalyticsLogger.getInstance(activity);
            if (analytics != null)

                analytics.logOnboarding(this, result);
        }
        return super.onFinished(result);
    }

    /**
     * On HomeActivity the base class decides.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        if (activity instanceof HomeActivity) {
            return super.onPrepare(activity, args);
        }
        // The drawer only exists on the home screen: relaunch there with this onboarding
        QcmMaker.startOnboardingWithDefaults(activity, NAME);
        // Finishing the current screen and returning false keeps this instance from starting; the
        // relaunched home screen runs the onboarding instead.
        activity.finish();
        return false;
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
            // The listener is registered before the delayed openDrawer call below so that the open
            // event is not missed.
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(StringIds.drawer_layout);
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                // Shared by the scroll listener and the delayed check, so both can schedule the
                // same runnable.
                Runnable displayTapTargetRunnable;

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Removing the listener on the first open keeps later drawer openings from
                    // repeating the walkthrough.
                    drawer.removeDrawerListener(this);
                    try {
                        NavigationView navigationView = ((NavigationView) activity.findViewById(StringIds.navigation_view));

                        RecyclerView recyclerView;
                        try {
                            recyclerView = ((RecyclerView) navigationView.getChildAt(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                            recyclerView = null;
                        }

                        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                // Each time scrolling settles, any pending run is cancelled and a
                                // new one is scheduled, so only one is queued at a time.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE && displayTapTargetRunnable != null) {
                                    removeCallbacks(displayTapTargetRunnable);
                                    postDelayed(displayTapTargetRunnable, 500);
                                }
                            }
                        };

                        final RecyclerView finalRecyclerView = recyclerView;
                        displayTapTargetRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Proceeds only when the list exists and is idle. It then cancels
                                // itself and detaches the scroll listener, so the targets appear
                                // once.
                                if (finalRecyclerView != null && finalRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                    removeCallbacks(this);
                                    finalRecyclerView.removeOnScrollListener(onScrollListener);
                                    showTapTarget(RateUsLaterOnboarding.this, activity);
                                }
                            }
                        };

                        if (recyclerView != null) {
                            recyclerView.addOnScrollListener(onScrollListener);
                            // Aims 50 positions beyond the attached child count so that the list
                            // scrolls toward its last entries, where the targeted rows are
                            // expected to be attached.
                            recyclerView.smoothScrollToPosition(recyclerView.getChildCount() + 50);
                        }

                        // The check is scheduled even without scrolling, so a list that never
                        // moves is still handled once the delay passes.
                        postDelayed(displayTapTargetRunnable, 500);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while setting up the list ends the onboarding with result 3.
                        notifyFinished(3);
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        // The delay gives the home screen time to settle before the drawer opens and triggers
        // onDrawerOpened.
        postDelayed(new Runnable() {
            @Override
            public void run() {

                drawer.openDrawer(Gravity.START);
            }
        }, 800);
    }

    /**
     * Static entry point used by the delayed runnable to reach displayTapTarget on the onboarding
     * instance.
     */
    static void showTapTarget(RateUsLaterOnboarding onboarding, FragmentActivity activity) {
        onboarding.displayTapTarget(activity);
    }

    /**
     * The ids are boxed into a list so that contains can be used. Only attached children that are
     * NavigationMenuItemView rows are examined, so headers and other rows are skipped. A requested
     * id with no attached row stays absent, and get then returns null for it. If two rows share an
     * id, the later one wins.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView recyclerView, int[] ids) {
        SparseArray<View> idViewSparseArray = new SparseArray<>();
        List<Integer> idList = new ArrayList<>();

        //'cause ids args isn't ArrayList<Integer>
        for (int i : ids) {
            idList.add(i);
        }

        View itemView;
        int currentChild = 0;
        while (currentChild < recyclerView.getChildCount()) {
            itemView = recyclerView.getChildAt(currentChild);
            if (itemView instanceof NavigationMenuItemView) {
                int id = ((NavigationMenuItemView) itemView).getItemData().getItemId();
                if (idList.contains(id)) {
                    idViewSparseArray.put(((NavigationMenuItemView) itemView).getItemData().getItemId(), itemView);
                }
            }

            currentChild++;
        }

        return idViewSparseArray;
    }
}
