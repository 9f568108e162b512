/*
 * Runs a guided tour that highlights the workspace menu control, then the entries of the workspace
 * bottom sheet, then the settings button in the navigation drawer header, and finally the
 * storage-access settings page, using TapTargetView sequences and message dialogs. Each stage
 * hands off to the next from a sequence, dialog or activity-ready callback, often through the
 * static run helpers and posted delays, so control moves by callbacks rather than by a loop.
 * onPrepare accepts only a HomeActivity2, and onStarted begins with the menu control. The shared
 * field currentStep is updated as stages are reached and is passed with the result reason to
 * notifyFinished and into the event logged on finish. Cancelling at several points skips ahead to
 * the settings stage or ends the tour, and the email-us onboarding and dialog can follow.
 */
package com.solrozo.qcm.onboardings;

import app.dialog.AlertDialogFragment2;
import app.feedback.FeedbackManager;
import app.dialog.DialogUtils;

import app.io2.FileAccess;
import app.io2.ParcelableValueHolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.activities.WebViewActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.page.settings.StorageAccessSettingPage;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.core.utils.PayLoad;

import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import app.dialogs2.WorkspaceMenuBottomSheet;

import promise.Promise;

import helpers.ActivityLauncher;
import toolkit.ActivityWatcher;
import links.LinkDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeBottomSheetOptionMenuOverviewOnboarding extends Onboarding {
    public static String NAME = "saf_overview";

    /**
     * Values held in currentStep and logged on finish; 1 marks the settings-discovery stage, 3 the
     * storage page, and 4 to 7 record which dialog answer or branch the storage stage took.
     */
    public static final int STEP_INITIAL = 0;
    public static final int STEP_DISCOVER_SETTINGS = 1;
    public static final int STEP_SETTINGS_PRESENTATION = 3;
    public static final int STEP_SETTINGS_PRIVACY_BOFF = 4;
    public static final int STEP_SETTINGS_PRIVACY_UNINTERESTED = 5;
    public static final int STEP_SETTINGS_PRIVACY_INTERESTED = 6;
    public static final int STEP_SETTINGS_PRIVACY_OPTED_OUT = 7;

    /**
     * The current onbaording step, default is 0
     */
    int currentStep = STEP_INITIAL;


    /**
     * Scrolls the drawer's navigation list back to the top and shows the settings-button target
     * only once that list has come to rest, because the target is placed from the button's
     * on-screen bounds measured when it is shown. Any exception during setup ends the tour with
     * reason 3.
     */
    private void beginDiscoverSettingScreenScenario(
            final FragmentActivity activity,
            final DrawerLayout menuDrawerLayout,
            final NavigationView navigationView
    ) {
        try {
            final RecyclerView.OnScrollListener onScrollListener;
            RecyclerView childRecyclerView;
            // The first child of the NavigationView is cast to RecyclerView; if that cast or
            // lookup fails, the error is printed and the list is left null.
            try {
                childRecyclerView = (RecyclerView) navigationView.getChildAt(0);
            } catch (Exception e) {
                e.printStackTrace();
                childRecyclerView = null;
            }
            final RecyclerView recyclerView = childRecyclerView;

            // The holder lets the scroll listener, which is built before the runnable exists,
            // reach that runnable later; it stays empty until setValue below, and while empty the
            // listener does nothing.
            final ParcelableValueHolder displaySettingsTapTargetRunnableValue = new ParcelableValueHolder();


            onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Each time scrolling stops, any pending run is removed and one is reposted
                    // 500 ms later, so at most one run is queued and it fires half a second after
                    // the last settle.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !displaySettingsTapTargetRunnableValue.isEmpty()) {
                        Runnable runnable = displaySettingsTapTargetRunnableValue.getIfInstanceOf(Runnable.class);
                        removeCallbacks(runnable);
                        postDelayed(runnable, 500);
                    }
                }
            };

            Runnable displaySettingsTapTarget = new Runnable() {
                @Override
                public void run() {
                    // Returns while the list is still moving, because the scroll listener will
                    // repost once it is idle; when no list was found, this run does nothing.
                    if (recyclerView == null || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                        return;
                    }

                    // Removes any queued copy and detaches the scroll listener before showing the
                    // target, so the settings target is shown at most once per scenario.
                    removeCallbacks(this);
                    recyclerView.removeOnScrollListener(onScrollListener);
                    runDiscoverSettingTapTarget(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity, menuDrawerLayout, navigationView);
                }
            };

            // Stored only now that the runnable exists; from here on, an idle scroll state reposts
            // it.
            displaySettingsTapTargetRunnableValue.setValue(displaySettingsTapTarget);

            // Scrolling to position 0 brings the header, which holds the settings button, back
            // into view.
            if (recyclerView != null) {
                recyclerView.addOnScrollListener(onScrollListener);
                recyclerView.smoothScrollToPosition(0);
            }
            // Posted even when no scroll happens, so a list that is already at the top and idle
            // still gets its target after 500 ms.
            postDelayed(displaySettingsTapTarget, 500);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFinished(3);
        }
    }

    /**
     * Forwards to the matching private instance method of the given onboarding; the anonymous
     * listeners in this class reach those methods through these static helpers.
     */
    static void runDiscoverSettingTapTarget(
            HomeBottomSheetOptionMenuOverviewOnboarding onboarding,
            FragmentActivity activity,
            DrawerLayout menuDrawerLayout,
            NavigationView navigationView
    ) {
        onboarding.beginDiscoverSettingTapTarget(activity, menuDrawerLayout, navigationView);
    }

    static void runInternalSettingsScreenIntroduction(HomeBottomSheetOptionMenuOverviewOnboarding onboarding, FragmentActivity activity) {
        onboarding.beginInternalSettingsScreenIntroduction(activity);
    }

    static void runSettingsOverviewTapTarget(HomeBottomSheetOptionMenuOverviewOnboarding onboarding, SettingActivity sa) {
        onboarding.beginSettingsOverviewTapTarget(sa);
    }

    static void runEmailUsOnboarding(HomeBottomSheetOptionMenuOverviewOnboarding onboarding, FragmentActivity activity) {

        onboarding.invokeEmailUsOnboarding(activity);
    }

    /**
     * Highlights the settings button inside the first header view of the navigation drawer with a
     * sequence of exactly one target.
     */
    private void beginDiscoverSettingTapTarget(
            final FragmentActivity activity,
            DrawerLayout menuDrawerLayout,
            NavigationView navigationView
    ) {
        // Nothing is shown when the activity is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        TapTarget[] targets = new TapTarget[1];

        String title = activity.getString(StringResources.im);

        // The button is reached through two nested id lookups in header view 0.
        View buttonSettings = navigationView.getHeaderView(0)
                .findViewById(StringIds.z2).findViewById(StringIds.m2);

        TapTargetSequence sequence = new TapTargetSequence(activity);
        Rect rect = new Rect();
        // forBounds needs screen coordinates, so the rect is the button's global visible rect at
        // this instant; bounds taken while the list scrolls would be stale, which is why the
        // caller waits for an idle list.
        buttonSettings.getGlobalVisibleRect(rect);
        targets[0] = TapTarget.forBounds(
                        rect,
                        title,
                        activity.getString(StringResources.Ib)
                ).dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.e)
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(buttonSettings.getId());


        sequence
                .targets(targets)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget target) {
                        // Dismissing the target ends the tour with reason 4 and, 800 ms later,
                        // still starts the email-us onboarding.
                        HomeBottomSheetOptionMenuOverviewOnboarding.runNotifyFinished(HomeBottomSheetOptionMenuOverviewOnboarding.this, 4);
                        postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        HomeBottomSheetOptionMenuOverviewOnboarding.runEmailUsOnboarding(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity);
                                    }
                                },
                                800
                        );
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        // With one target, a step means the user moved past it: the drawer is
                        // closed after 1000 ms while the settings screen is opened at once.
                        if (menuDrawerLayout != null) {
                            menuDrawerLayout.postDelayed(() -> menuDrawerLayout.close(), 1000);
                        }

                        runInternalSettingsScreenIntroduction(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity);
                    }
                }).start();
    }

    /**
     * Opens the settings screen at the workspace permissions path and registers two ready
     * callbacks: one for SettingActivity, which shows the introduction dialog, and one for the
     * starting activity's class, which starts the email-us onboarding.
     */
    private void beginInternalSettingsScreenIntroduction(final FragmentActivity activity) {

        SettingActivity.openSettingsPath(activity, "/workspace/permissions/");
        ActivityLauncher.runWhenActivityReady(
                activity.getApplication(),
                SettingActivity.class,
                new ActivityWatcher.Callback() {
                    @Override
                    public void onRun(Activity toContext, int resultCode) {
                        // The dialog has a single button and is neither cancelable nor closed by
                        // outside touches, so the way onward from it is that button, which starts
                        // the storage-page targets on this SettingActivity; the watcher's activity
                        // is cast to FragmentActivity here and to SettingActivity in the handler.
                        DialogUtils.buildMessageDialog(
                                        (FragmentActivity) toContext,
                                        LayoutIds.z0,
                                        toContext.getString(StringResources.sm),
                                        toContext.getString(StringResources.Ub),
                                        new String[]{toContext.getString(StringResources.r0)},
                                        new AlertDialogFragment2.ButtonClickListener() {
                                            @Override
                                            public void onClick(AlertDialogFragment2 dialog2, int which) {
                                                runSettingsOverviewTapTarget(HomeBottomSheetOptionMenuOverviewOnboarding.this, (SettingActivity) toContext);
                                            }
                                        }
                                ).setLinkClickListener(new LinkDialog.LinkClickListener() {
                                    @Override
                                    public void onLinkClicked(String text, LinkDialog.LinkType link, String tag) {
                                        // A link in the message opens a web page about storage
                                        // permissions in WebViewActivity and shows a long toast.
                                        WebViewActivity.openUrl(toContext, "https://developer.android.com/training/data-storage#permissions?auto_signin=false");
                                        ToastUtils.makeToastFromResource(toContext, StringResources.Tc, Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onLongClick(String text) {

                                    }
                                })
                                .setCanceledOnTouchOutside2(false)
                                .setCancelable(false);
                    }
                },
                ActivityLauncher.LAUNCH_FLAG_SECONDARY,
                800
        );

        // Registered right after the first callback with the same flag and value, so when an
        // activity of the starting class is ready again the tour chains on to the email-us stage.
        ActivityLauncher.runWhenActivityReady(
                activity.getApplication(),
                activity.getClass(),
                new ActivityWatcher.Callback() {
                    @Override
                    public void onRun(Activity context, int resultCode) {
                        runEmailUsOnboarding(HomeBottomSheetOptionMenuOverviewOnboarding.this, (FragmentActivity) context);
                    }
                },
                ActivityLauncher.LAUNCH_FLAG_SECONDARY,
                800
        );
    }

    /**
     * Builds the storage-page targets from views exposed by StorageAccessSettingPage, branching on
     * whether the add-directory text is on screen. If the current fragment is any other page, the
     * tour ends at once with reason 2.
     */
    private void beginSettingsOverviewTapTarget(SettingActivity activity) {
        Fragment fragment = activity.getCurrentFragment();
        if (!(fragment instanceof StorageAccessSettingPage)) {
            notifyFinished(2);
            return;
        }
        // Marks that the storage page was reached; the branches below overwrite this with the
        // privacy outcome.
        currentStep = STEP_SETTINGS_PRESENTATION;

        StorageAccessSettingPage sfafp = (StorageAccessSettingPage) fragment;
        final View mainDirText = sfafp.getMainDirText();
        final View addDirText = sfafp.getAddDirText();
        final TextView actionSwitchRawStoragePermissionFullAccess = sfafp.getPermissionText();
        TapTargetSequence sequence = new TapTargetSequence(activity);
        List<TapTarget> targets = new ArrayList<TapTarget>();
        // The main-directory text is the first target in both branches.
        targets.add(TapTarget
                .forView(
                        mainDirText,
                        activity.getString(StringResources.pm),
                        activity.getString(StringResources.Rb)
                )
                .dimColor(android.R.color.black)
                .outerCircleColor(DimenIds.e)
                .targetRadius(ViewUtils.resolveDimension(activity, DrawableIds.b))
                .targetCircleColor(android.R.color.white)
                .transparentTarget(true)
                .textColor(android.R.color.black)
                .id(mainDirText.getId())
        );

        TapTargetSequence.Listener sequenceListener;

        // isShown also requires every ancestor to be visible, so a hidden parent sends the flow to
        // the opted-out branch; with the text visible, the sequence shows it and then asks the
        // interest question.
        final boolean addDirTextAvailable = addDirText != null && addDirText.isShown();
        if (addDirTextAvailable) {

            targets.add(TapTarget
                            .forView(
                                    addDirText,
                                    activity.getString(StringResources.qm),
                                    activity.getString(StringResources.Sb)
                            )
                            .dimColor(android.R.color.black)
                            .outerCircleColor(DimenIds.e)
                            .targetRadius(ViewUtils.resolveDimension(activity, DrawableIds.b))
                            .targetCircleColor(android.R.color.white)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(addDirText.getId())
            );


            // In this branch the sequence has two targets, and only its finish does anything.
            sequenceListener = new TapTargetSequence.Listener() {
                @Override
                public void onSequenceCanceled(TapTarget target) {

                }

                @Override
                public void onSequenceFinish() {

                    // After both targets, a three-button dialog that cannot be cancelled asks for
                    // the user's choice; the answer sets currentStep before the permission target
                    // is shown.
                    AlertDialogFragment2 interestedDialog = DialogUtils.buildMessageDialog(
                            activity,
                            LayoutIds.z0,
                            activity.getString(StringResources.om),
                            activity.getString(StringResources.Qb),
                            new String[]{
                                    activity.getString(StringResources.h2),
                                    activity.getString(StringResources.R0),
                                    activity.getString(StringResources.p)
                            },
                            new AlertDialogFragment2.ButtonClickListener() {
                                @Override
                                public void onClick(AlertDialogFragment2 dialog2, int which) {

                                    // Positive, negative and neutral map to steps 6, 5 and 4; any
                                    // other value leaves currentStep at 3.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            currentStep = STEP_SETTINGS_PRIVACY_INTERESTED;
                                            ToastUtils.makeToast(activity, "\uD83D\uDE0E Cool...", Toast.LENGTH_SHORT).show();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            currentStep = STEP_SETTINGS_PRIVACY_UNINTERESTED;
                                            ToastUtils.makeToast(activity, "\uD83D\uDE05 Oops...", Toast.LENGTH_SHORT).show();
                                            break;

                                        case DialogInterface.BUTTON_NEUTRAL:
                                            currentStep = STEP_SETTINGS_PRIVACY_BOFF;
                                            break;

                                    }
                                    // The permission-switch target follows whichever button was
                                    // pressed, in a new single-target sequence.
                                    TapTargetSequence sequence = new TapTargetSequence(activity);


                                    String description = activity.getString(StringResources.Ob);
                                    Integer targetIcon = null;
                                    // Without storage permission, the description gains a second
                                    // line after a newline and the target gets an icon; with
                                    // permission, both stay as they are.
                                    if (!FileAccess.hasStoragePermission(activity)) {
                                        description += "\n" + activity.getString(StringResources.Pb);
                                        targetIcon = DrawableIds.o;

                                    }
                                    // The radius is a third of the switch width, for example 240
                                    // px wide gives 80 px.
                                    TapTarget fullAccessTarget = TapTarget
                                            .forView(
                                                    actionSwitchRawStoragePermissionFullAccess,
                                                    activity.getString(StringResources.nm),
                                                    description
                                            )
                                            .dimColor(android.R.color.black)
                                            .outerCircleColor(DimenIds.e)
                                            .targetRadius(actionSwitchRawStoragePermissionFullAccess.getWidth() / 3)
                                            .targetCircleColor(android.R.color.white)
                                            .transparentTarget(true)
                                            .textColor(android.R.color.black)
                                            .id(actionSwitchRawStoragePermissionFullAccess.getId());

                                    // The icon is applied only when it was set above, which
                                    // happens only when storage permission is missing.
                                    if (targetIcon != null) {
                                        fullAccessTarget.icon(activity.getResources().getDrawable(targetIcon));
                                    }


                                    sequence
                                            .targets((fullAccessTarget))
                                            .continueOnCancel(true)
                                            .listener(new TapTargetSequence.Listener() {
                                                @Override
                                                public void onSequenceCanceled(TapTarget target) {

                                                }

                                                @Override
                                                public void onSequenceFinish() {
                                                    // With continueOnCancel, dismissing this target also
                                                    // leads here, so the tour closes with reason 2 and
                                                    // the step chosen in the dialog, followed by a short
                                                    // toast.
                                                    runNotifyFinished(HomeBottomSheetOptionMenuOverviewOnboarding.this, 2);
                                                    ToastUtils.makeToast(activity, "\uD83D\uDE0E " + activity.getString(StringResources.Ga), Toast.LENGTH_SHORT).show();

                                                }

                                                @Override
                                                public void onSequenceStep(TapTarget target, boolean targetClicked) {

                                                }
                                            }).start();
                                }
                            }
                    ).setLinkClickListener(new LinkDialog.LinkClickListener() {
                        // The toast is shown first, then the tag picks which web page opens; any
                        // other tag opens nothing.
                        @Override
                        public void onLinkClicked(String text, LinkDialog.LinkType link, String tag) {
                            ToastUtils.makeToastFromResource(activity, StringResources.Tc, Toast.LENGTH_LONG)
                                    .show();
                            switch (tag) {
                                case "full_access":
                                    WebViewActivity.openUrl(activity, "https://developer.android.com/about/versions/11/privacy/storage?auto_signin=false");
                                    break;
                                case "scoped_storage":
                                    WebViewActivity.openUrl(activity, "https://source.android.com/docs/core/storage/scoped?auto_signin=false");
                                    break;
                            }
                        }

                        @Override
                        public void onLongClick(String text) {

                        }
                    });

                    // Line spacing of the message view is adjusted in the show listener, once the
                    // dialog is displayed.
                    interestedDialog.addShowListener((dialog) -> {
                        interestedDialog.getMessageView().setLineSpacing(1, 1.1f);
                    });

                    // Keeps the screen on and blocks cancelling, so the tour waits for one of the
                    // three buttons.
                    interestedDialog.setKeepScreenOn3(true).setCanceledOnTouchOutside2(false).setCancelable(false);
                }

                @Override
                public void onSequenceStep(TapTarget target, boolean targetClicked) {

                }
            };

        } else {
            // Opted-out branch: the permission switch becomes the second target of the same
            // sequence, and step 7 is recorded right away.
            currentStep = STEP_SETTINGS_PRIVACY_OPTED_OUT;
            String description = activity.getString(StringResources.Tb);
            targets.add(TapTarget
                            .forView(
                                    actionSwitchRawStoragePermissionFullAccess,
                                    activity.getString(StringResources.rm),
                                    description
                            )
                            .dimColor(android.R.color.black)
                            .outerCircleColor(DimenIds.e)
                            .targetRadius(actionSwitchRawStoragePermissionFullAccess.getWidth() / 3)
                            .targetCircleColor(android.R.color.white)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(actionSwitchRawStoragePermissionFullAccess.getId())
            );

            sequenceListener = new TapTargetSequence.Listener() {
                @Override
                public void onSequenceCanceled(TapTarget target) {

                }

                // Finishing the two-target sequence ends the tour with reason 2 and shows the same
                // short toast as the other branch.
                @Override
                public void onSequenceFinish() {

                    runNotifyFinished(HomeBottomSheetOptionMenuOverviewOnboarding.this, 2);
                    ToastUtils.makeToast(activity, "\uD83D\uDE0E " + activity.getString(StringResources.Ga), Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onSequenceStep(TapTarget target, boolean targetClicked) {

                }
            };
        }


        // considerOuterCircleCanceled makes a tap on the outer circle count as a cancel, and
        // continueOnCancel then moves to the next target instead of stopping, so both branches
        // still reach onSequenceFinish.
        sequence
                .targets(targets)
                .continueOnCancel(true)
                .considerOuterCircleCanceled(true);
        sequence.listener(sequenceListener);
        // Starts with the main-directory target.
        sequence.start();
    }

    /**
     * Starts the onboarding named by the ids "home" and "email_us" through OnboardingManager,
     * passing true and 200 as given; when it finishes, for any reason, the email-us feedback
     * dialog is posted to the main thread 800 ms later.
     */
    private void invokeEmailUsOnboarding(final FragmentActivity activity) {

        OnboardingManager.getInstance().start(
                activity,
                "home",
                "email_us",
                true,
                new Object[]{200},
                new Onboarding.OnboardingListener() {
                    @Override
                    public void onPrepare(Onboarding onboarding) {
                    }

                    @Override
                    public void onPrepared(Onboarding onboarding) {

                    }

                    @Override
                    public void onOnboardingStarted(Onboarding onboarding) {

                    }

                    @Override
                    public void onOnboardingFinished(Onboarding onboarding, int resultReason, PayLoad results) {
                        QcmMaker.postToMainDelayed(() -> FeedbackManager.getInstance().showEmailUsDialog(activity), 800);
                    }
                });


    }

    /**
     * First stage: highlights the control that opens the workspace menu and, when that target is
     * passed on a HomeActivity2, opens the workspace bottom sheet itself so the next stage can
     * target its entries.
     */
    private void beginShowingHomeOptionMenuTrigger(final FragmentActivity activity) {
        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget target;
        int menuSectionFlag = 0;

        // On a HomeActivity the target is the view b2; any other activity uses the toolbar menu
        // item h.
        if (activity instanceof com.solrozo.qcm.activities.HomeActivity) {
            View btn = activity.findViewById(StringIds.b2);
            target = TapTarget.forView(btn, activity.getString(StringResources.jm), activity.getString(StringResources.Nb)).dimColor(android.R.color.black)
                    .outerCircleColor(DimenIds.e)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(StringIds.b2);

        } else {
            final Toolbar toolbar = activity.findViewById(StringIds.b5);
            // The toolbar path needs the toolbar and its h item to exist and be VISIBLE; otherwise
            // the menu stage is skipped and the tour moves straight to the settings stage.
            boolean workspaceMenuButtonVisible = toolbar != null && toolbar.findViewById(StringIds.h) != null && toolbar.findViewById(StringIds.h).getVisibility() == View.VISIBLE;

            if (!workspaceMenuButtonVisible) {
                startPresentingNewAppSettingPage(activity);
                return;
            }

            // Only this path limits the bottom sheet to the open-file and add-directory sections;
            // the HomeActivity path keeps the flag at 0.
            menuSectionFlag = WorkspaceMenuBottomSheet.SECTION_OPEN_FILE | WorkspaceMenuBottomSheet.SECTION_ADD_DIRECTORY;

            // The toolbar target also gets id b2, so the step check below accepts either path.
            target = TapTarget.forToolbarMenuItem(toolbar, StringIds.h, activity.getString(StringResources.jm), activity.getString(StringResources.Mb)).dimColor(android.R.color.black)
                    .outerCircleColor(DimenIds.e)
                    .targetCircleColor(android.R.color.white)
                    .transparentTarget(true)
                    .textColor(android.R.color.black)
                    .id(StringIds.b2);
        }

        final int finalMenuSectionFlag = menuSectionFlag;


        sequence.targets(target)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget target) {
                        // Dismissing the menu target skips the bottom sheet and moves on to the
                        // settings stage.
                        HomeBottomSheetOptionMenuOverviewOnboarding.runPresentingNewAppSettingPage(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity);
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        // Both targets carry id b2, so this check passes for each of them.
                        if (target.id() != StringIds.b2) {
                            return;
                        }
                        // Outside HomeActivity2, the tap is passed to the real view with that id
                        // and no bottom sheet is built here.
                        if (!(activity instanceof HomeActivity2)) {
                            activity.findViewById(target.id()).performClick();
                            return;
                        }

                        // On HomeActivity2 the bottom sheet is built here with the section flag
                        // chosen above; picking action 0 in it also starts the entry targets on
                        // that dialog, and the listener returns false in every case.
                        final WorkspaceMenuBottomSheet menu = WorkspaceMenuBottomSheet.createWithSections(
                                activity,
                                new WorkspaceMenuBottomSheet.IndexMenuListener() {
                                    @Override
                                    public boolean onIndexMenuClicked(DialogInterface dialog1, int action, Promise promise) {
                                        if (action == 0) {

                                            runPresentingMenuOptions(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity, (WorkspaceMenuBottomSheet) dialog1);
                                        }
                                        return false;
                                    }
                                },
                                finalMenuSectionFlag
                        );


                        // Cancelling the sheet skips its entry targets and goes to the settings
                        // stage.
                        menu.addOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog1) {
                                        runPresentingNewAppSettingPage(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity);
                                    }
                                }
                        );

                        // The entry targets start 800 ms after the sheet is shown, so they are
                        // placed over views that are already on screen.
                        menu.addOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog1) {
                                postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                runPresentingMenuOptions(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity, menu);
                                            }
                                        },
                                        800
                                );
                            }
                        });
                    }
                });
        sequence.start();
    }

    /**
     * Reports the end of the tour with the given reason plus currentStep, through the inherited
     * two-argument notifyFinished; this class uses reasons 2, 3 and 4.
     */
    private final void notifyFinished(int reason) {
        notifyFinished(reason, currentStep);
    }


    static void runNotifyFinished(HomeBottomSheetOptionMenuOverviewOnboarding onboarding, int result) {
        onboarding.notifyFinished(result);
    }

    /**
     * Highlights up to four entries of the open bottom sheet, each only when shown, then dismisses
     * the sheet and moves on to the settings stage.
     */
    private void startPresentingMenuOptions(final FragmentActivity activity, final WorkspaceMenuBottomSheet menu) {
        // Without a sheet or its dialog context there is nothing to highlight, so the settings
        // stage starts directly.
        if (menu == null || menu.getDialogContext() == null) {
            startPresentingNewAppSettingPage(activity);
            return;
        }
        View action2 = menu.getContentView().findViewById(StringIds.R1);
        View action3 = menu.getContentView().findViewById(StringIds.T1);
        View action1 = menu.getContentView().findViewById(StringIds.O1);
        View action4 = menu.getContentView().findViewById(StringIds.Q1);
        View action5 = menu.getContentView().findViewById(StringIds.S1);

        // action2 provides the shared radius below, so the method returns here when it is missing.
        if (action2 == null) {
            return;
        }
        // A third of action2's width is the radius of the first three targets, for example 360 px
        // gives 120 px.
        int sequenceWidth = action2.getWidth() / 3;
        List<TapTarget> targets = new ArrayList<>();

        // action1 is offered only when the workspace can be accessed and the view is shown; this
        // target and the next one reuse action2's id.
        if (QcmMaker.getWorkspace().canAccessWorkspace() && action1.isShown()) {
            targets.add(TapTarget.forView(
                                    action1,
                                    activity.getString(StringResources.km),
                                    activity.getString(StringResources.Jb)
                            ).dimColor(android.R.color.black)
                            .outerCircleColor(DimenIds.e)
                            .targetRadius(sequenceWidth)
                            .targetCircleColor(android.R.color.white)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(action2.getId())
            );
        }
        if (action3.isShown()) {
            targets.add(
                    TapTarget.forView(
                                    action3,
                                    activity.getString(StringResources.mm),
                                    activity.getString(StringResources.Lb)
                            )
                            .dimColor(android.R.color.black)
                            .outerCircleColor(DimenIds.e)
                            .targetRadius(sequenceWidth)
                            .targetCircleColor(android.R.color.white)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(action2.getId())
            );
        }
        // When action2 is hidden, action5 takes the fourth slot in place of action4; for example,
        // with action2 gone and action5 shown, the sequence ends on action5.
        if (action2.isShown()) {
            targets.add(
                    TapTarget.forView(
                                    action2,
                                    activity.getString(StringResources.Dl),
                                    activity.getString(StringResources.Ra)
                            )
                            .dimColor(android.R.color.black)
                            .outerCircleColor(DimenIds.e)
                            .targetRadius(sequenceWidth)
                            .targetCircleColor(android.R.color.white)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(action2.getId())
            );
        } else {
            action4 = action5;
        }

        // The fourth target takes its radius from its own width, not from action2.
        if (action4 != null && action4.isShown()) {
            targets.add(
                    TapTarget.forView(
                                    action4,
                                    activity.getString(StringResources.lm),
                                    activity.getString(StringResources.Kb)
                            )
                            .dimColor(android.R.color.black)
                            .outerCircleColor(DimenIds.e)
                            .targetRadius(action4.getWidth() / 3)
                            .targetCircleColor(android.R.color.white)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(action4.getId())
            );
        }


        // Built on the sheet's dialog context rather than on the activity; with continueOnCancel
        // and considerOuterCircleCanceled, dismissing any target moves on to the next one.
        TapTargetSequence sequence =
                new TapTargetSequence(menu.getDialogContext())
                        .targets(targets)
                        .continueOnCancel(true)
                        .considerOuterCircleCanceled(true);
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget target) {
            }

            @Override
            public void onSequenceFinish() {

                // The dismiss listener is added before dismiss is called, so the settings stage
                // starts only after the sheet has closed.
                menu.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        runPresentingNewAppSettingPage(HomeBottomSheetOptionMenuOverviewOnboarding.this, activity);
                    }
                });
                menu.dismiss();

            }

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked) {

            }
        });
        sequence.start();

    }

    static void runPresentingMenuOptions(HomeBottomSheetOptionMenuOverviewOnboarding onboarding, FragmentActivity activity, WorkspaceMenuBottomSheet menu) {
        onboarding.startPresentingMenuOptions(activity, menu);
    }

    static void runPresentingNewAppSettingPage(HomeBottomSheetOptionMenuOverviewOnboarding onboarding, FragmentActivity activity) {
        onboarding.startPresentingNewAppSettingPage(activity);
    }

    /**
     * Moves the tour to the settings-discovery stage, which needs the drawer of a HomeActivity2;
     * any other activity ends the tour with reason 2.
     */
    private void startPresentingNewAppSettingPage(final FragmentActivity activity) {

        currentStep = STEP_DISCOVER_SETTINGS;
        if (activity instanceof HomeActivity2) {
            HomeActivity2 homeActivity2 = (HomeActivity2) activity;
            final DrawerLayout drawerLayout = homeActivity2.getDrawerLayout();


            // The discovery scenario runs only after the drawer layout has been laid out, with
            // null and true passed as given.
            ViewUtils.runWhenLaidOut(
                    drawerLayout,
                    null,
                    true,
                    new Runnable() {
                        @Override
                        public void run() {
                            beginDiscoverSettingScreenScenario(activity, drawerLayout, homeActivity2.getNavigationView());
                        }
                    }
            );

        } else {
            notifyFinished(2);

        }
    }

    @Override
    public void onReset() {

    }

    /**
     * Accepts only a HomeActivity2; the extra arguments are ignored.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extraArgs) {
        if (!(activity instanceof HomeActivity2)) {
            return false;
        }

        return true;
    }


    /**
     * The tour begins at the workspace menu control.
     */
    @Override
    protected void onStarted(FragmentActivity activity) {
        beginShowingHomeOptionMenuTrigger(activity);
    }

    /**
     * Logs an event whose name is built from the reason and the step reached, for example reason 4
     * at step 1 gives overview_tour_4_1, then returns the base class result.
     */
    @Override
    protected boolean onFinished(int resultReason) {
        QcmMaker.getUserStorage().logSimpleEvent("overview_tour_" + resultReason + "_" + currentStep);
        return super.onFinished(resultReason);
    }
}
