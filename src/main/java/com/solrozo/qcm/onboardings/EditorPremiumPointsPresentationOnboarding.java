/*
 * Runs a guided tutorial that takes the user from a workspace or editor screen into the question
 * editor and points out the premium-point controls there. onPrepare either lets the base class
 * prepare on a workspace or editor screen, or schedules a restart for when one appears; onStarted
 * then shows an invitation dialog on a workspace or an intro dialog in the editor. From a
 * workspace a package is picked and opened in the editor, after which tap targets highlight the
 * session menu item and the type button, the type selector opens, and a selection leads to a
 * points-spend dialog and one of two conclusion dialogs. Every branch ends through notifyFinished
 * with a code, and leaving the editor hands over to the "editor" onboarding group.
 */
package com.solrozo.qcm.onboardings;

import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.editor.PremiumSessionControl;
import app.qcm.editor.QcmEditorFragment;
import fileui.FileBrowserFragment;
import app.qcm.fileui.WorkspaceFragment;
import app.qcm.types.QcmTypeSelector;
import premium.dialogs.PremiumDialogs;
import res.R;
import links.LinkDialog;
import support.OnboardingHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.qmaker.core.app.editor.EditorRequest;
import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Monetization;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.entities.QSummary;
import callbacks.ResultListener;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;

import java.util.List;

public class EditorPremiumPointsPresentationOnboarding extends Onboarding {
    public static final String NAME = "editor_premium_points_presentation";

    /**
     * Defers until the current workspace page reports its content ready, then hands that page's
     * recycler view and the delivered list to the generic overload; the list is cast raw, so its
     * element type is not checked here.
     */
    private void beginHomeToEditorPremiumPointPresentation(HomeActivity screen) {
        WorkspaceFragment currentPage = screen.getPagerFragment();
        currentPage.whenContentReady(value -> beginHomeToEditorPremiumPointPresentation(screen, currentPage.getRecyclerView(), (List) value));
    }

    /**
     * Picks a package from the given list, opens it in the editor, and once the editor reports a
     * result shows the premium-point tap targets. This runs only if the manager still allows this
     * onboarding on the screen the premium session reports.
     */
    private <T extends QPackage> void beginHomeToEditorPremiumPointPresentation(final FragmentActivity currentScreen, RecyclerView view, List<T> packages) {

        final OnboardingManager manager = getManager();
        Monetizer.setAuthorizeAppDistributionJugglingPenalty(false);

        final QPackage finalPackage = findMostSuitableQPackageToEdit(currentScreen, packages);
        // Copies the current callback into a local so the handover after the editor closes reports
        // to this listener, whatever the field holds later.
        final Onboarding.OnboardingListener finalCaller = this.callback;
        // Once the editor is left, hand over to the onboarding of the "editor" group.
        final Runnable onEditorDismiss = () -> {
            notifyFinished(5);
            // The next screen is whatever screen the ready PremiumSessionControl session reports;
            // the "editor" group is started with this onboarding's name, a true flag, the current
            // payload as an array and the captured listener.
            Monetizer.getSyncStore().whenSessionReady(page -> manager.start(
                        (FragmentActivity) page.getScreen(),
                        "editor",
                        getName(),
                        true,
                        getExecutionPayLoad().asArray()
                        , finalCaller), PremiumSessionControl.class);
        };

        // Failure and completion both run onEditorDismiss, so the handover to the "editor" group
        // is attempted whether opening or editing fails or succeeds.
        final Promise.PromiseListener onEditorEditionFail = error -> onEditorDismiss.run();
        final Promise.PromiseListener onEditorEditionDone = o -> onEditorDismiss.run();

        // Builds the default editor request for the chosen package and opens it on the starting
        // screen; thenOn runs once the editor produces its result.
        final ResultListener<QPackage> editorResultListener = pakage -> QcmMaker
                .getInstance()
                .newDefaultEditorRequest()
                .forPackage(pakage)
                .open(currentScreen)
                .thenOn(result -> Monetizer.getSyncStore().whenSessionReady(page -> {
                    // canShow is checked against the session's screen, which is the editor rather
                    // than the screen the tutorial began on; when it refuses, the tutorial ends
                    // with code 5 instead of showing the targets.
                    if(getManager().canShow(this, (FragmentActivity) page.getScreen()))
                        showEditorIntroductionPremiumPointsTapTarget((PremiumSessionControl) page);
                    else notifyFinished(5);
                }, PremiumSessionControl.class)).onError(onEditorEditionFail).whenDone(onEditorEditionDone);

        // With no suitable package in the list, the package is loaded from the Uri that
        // previousActivityClass().resolve() delivers and opened instead; an error in that chain
        // goes to the same fail handler.
        if (finalPackage != null) {
            editorResultListener.onResult(finalPackage);
        } else
            QcmMaker.getInstance().previousActivityClass()
                    .resolve()
                    .thenOn(data -> QcmMaker.getPackageLoader().load((Uri) data)
                            .thenOn(pakage -> editorResultListener.onResult((QPackage) pakage)))
                    .onError(onEditorEditionFail)
                    .whenDone(onEditorEditionDone);
    }

    /**
     * Entry point when the tutorial starts inside the editor: no package has to be chosen, so
     * confirming waits for the premium session and goes straight to the tap targets. The dialog is
     * non-cancelable and ignores outside touches, so only its buttons close it.
     */
    private void beginEditorPremiumPointPresentation(EditorActivity editor) {
        DialogUtils.buildMessageDialog(
                editor,
                R.drawable.ic_info_info_rem,
                "How the premium points works?",
                "Now you are in the ads-based plan, we want to show you a fast overview of the mechanism of how premium points works and how to use them!\n\nThrough this little tutorial we will show you how to keep use premium features even without an activation licence! Are you ready?",
                new String[]{
                        editor.getString(R.string.txt_start),
                        editor.getString(R.string.txt_quit)},
                (dlg, which) -> {
                    // Only the positive (start) button continues; any other button ends the
                    // tutorial with code 2.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Monetizer.getSyncStore().whenSessionReady(
                                page -> showEditorIntroductionPremiumPointsTapTarget((PremiumSessionControl) page),
                                PremiumSessionControl.class);
                    } else {
                        notifyFinished(2);
                    }
                }).setCanceledOnTouchOutside2(false).makeNonCancelable();
    }

    /**
     * After 800 ms, switches the pager to page 1 and uses that page's item source as the candidate
     * packages, with the browser's workspace fragment passed as the view argument.
     */
    private void beginMySpaceToEditorPremiumPointPresentation(final MySpaceActivity mySpace) {
        final ViewPager pager = mySpace.getViewPager();
        postDelayed(() -> {
            // Switch to the file browser page before looking for a package to edit.
            pager.setCurrentItem(1);
            // Page index 1 must hold a FileBrowserFragment; any other fragment there makes this
            // cast throw ClassCastException.
            FileBrowserFragment browser = (FileBrowserFragment) mySpace.getFragment(1);
            List items = browser.getItemSource().getItems();
            beginHomeToEditorPremiumPointPresentation(mySpace, browser.getWorkspaceFragment(), items);
        }, 800);
    }

    /**
     * HomeActivity is tested before MySpaceActivity; a workspace of any other HomeActivity2 type
     * ends the tutorial with code 2.
     */
    private void beginWorkspaceToEditorPremiumPointPresentation(final HomeActivity2 workspace) {
        if (workspace instanceof HomeActivity)
            beginHomeToEditorPremiumPointPresentation((HomeActivity) workspace);
        else if (workspace instanceof MySpaceActivity)
            beginMySpaceToEditorPremiumPointPresentation((MySpaceActivity) workspace);
        else notifyFinished(2);
    }

    /**
     * Shows a single-button caution dialog 300 ms later; no click listener is passed for its
     * button.
     */
    private void displayCautionConclusionDialog(final EditorActivity editorActivity) {
        postDelayed(() -> {
            DialogUtils.buildMessageDialog(
                            editorActivity,
                            R.drawable.ic_info_info_rem,
                            "Conclusion with caution!",
                            "The conclusion dialog is just there!",
                            new String[]{editorActivity.getString(R.string.txt_finish)},
                            null
                    )
                    .setCanceledOnTouchOutside2(false)
                    .makeNonCancelable()
                    .setForceStackButtons(true);


            // The finish is reported as soon as the dialog is built, not when the user presses its
            // button.
            notifyFinished(2);
        }, 300);
    }

    /**
     * Same as the caution variant except for the title and an 800 ms delay; it also reports code 2
     * right after building the dialog.
     */
    private void displaySimpleConclusionDialog(final EditorActivity editorActivity) {
        postDelayed(() -> {
            DialogUtils.buildMessageDialog(
                            editorActivity,
                            R.drawable.ic_info_info_rem,
                            "Conclusion!",
                            "The conclusion dialog is just there!",
                            new String[]{editorActivity.getString(R.string.txt_finish)},
                            null
                    )
                    .setCanceledOnTouchOutside2(false)
                    .setForceStackButtons(true)
                    .makeNonCancelable();
            notifyFinished(2);
        }, 800);
    }

    /**
     * Returns the first package that the default editor filter does not exclude, whose summary
     * passes the permission check with 63, and which is not encryption-protected. A null or empty
     * list, or a list where none passes, gives null. Example: for [A excluded, B failing the
     * permission check, C encrypted, D passing], the loop skips A, B and C and returns D.
     */
    private <T extends QPackage> QPackage findMostSuitableQPackageToEdit(
            final FragmentActivity currentScreen,
            final List<T> packages) {
        if (packages == null || packages.isEmpty()) return null;

        final QPackage firstPackage = packages.get(0);
        // The filter is built once from the first package and the current screen and then applied
        // to every package; if build() returns null, the exclusion check is skipped for all of
        // them.
        final EditorRequest.Filter filter = QcmMaker.getInstance().newDefaultEditorRequest()
                .forPackage(firstPackage)
                .withScreen(currentScreen)
                .build();

        // First package that is not excluded, fully permitted and not encrypted.
        for (QPackage pakage : packages) {
            if (filter != null) {
                if (filter.isExcluded(pakage.getUriString()))
                    continue;
            }
            final QSummary summary = pakage.getSummary();
            // getSummary() is used without a null check, so each package is expected to carry a
            // summary.
            if (!summary.isUserHasPermission(63)) continue;
            else {
                if (summary.isEncryptionProtected()) continue;
                return pakage;
            }

        }
        return null;

    }

    @Override
    protected boolean onPrepare(FragmentActivity screen, Object[] payload) {
        // begin is called on every prepare, before deciding whether the tutorial can run on this
        // screen.
        OnboardingHelper.begin(getName());

        // A null screen, any HomeActivity2 and the editor go through the base preparation; every
        // other screen returns false after scheduling a later start.
        if (screen == null || screen instanceof HomeActivity2 || screen instanceof EditorActivity) {
            return super.onPrepare(screen, payload);
        } else {
            // Postpone the onboarding until a workspace or an editor screen shows up.
            final OnboardingManager onBoardingManager = getManager();
            final Onboarding.OnboardingListener caller = this.callback;
            OnboardingHelper.ActivityListener listener = new OnboardingHelper.ActivityListener() {
                @Override
                public void onRun(Activity activity, int cause) {
                    // The same listener is scheduled for two activity classes; it unregisters
                    // itself before starting the onboarding again with this group and name, a
                    // false flag, no payload and the captured listener.
                    OnboardingHelper.unregister(this);
                    onBoardingManager.start((FragmentActivity) activity,
                            EditorPremiumPointsPresentationOnboarding.this.getGroup(),
                            EditorPremiumPointsPresentationOnboarding.this.getName(), false, null, caller);
                }
            };
            // Schedules the restart for both the default activity class and EditorActivity, in
            // forced mode with an 800 ms delay.
            Class clazz = QcmMaker.getDefaultActivityClass();
            OnboardingHelper.schedule(screen.getApplication(), clazz, listener, OnboardingHelper.MODE_FORCED, 800, getName());
            OnboardingHelper.schedule(screen.getApplication(), EditorActivity.class, listener, OnboardingHelper.MODE_FORCED, 800, getName());

        }
        return false;
    }

    @Override
    protected void onStarted(FragmentActivity screen) {
        // Workspace screens get the invitation dialog; the editor waits for its premium session
        // and uses the screen the session reports. Any other screen does nothing here.
        if (screen instanceof HomeActivity2)
            showBeginHomeToEditorInvitationDialog((HomeActivity2) screen);
        else if (screen instanceof EditorActivity) {
            Monetizer.getSyncStore().whenSessionReady(page -> {
                beginEditorPremiumPointPresentation((EditorActivity) page.getScreen());
            }, PremiumSessionControl.class);
        }
    }

    @Override
    public void onReset() {

    }

    /**
     * Invitation shown on a workspace screen: start moves on to the package-picking path, any
     * other button ends the tutorial with code 2, and the dialog cannot be dismissed by touching
     * outside or by cancelling.
     */
    private void showBeginHomeToEditorInvitationDialog(HomeActivity2 workspace) {

        DialogUtils.buildMessageDialog(
                workspace,
                R.drawable.ic_info_info_rem,
                "How the premium points works?",
                "Now you are in the ads-based plan, we want to show you a fast overview of the mechanism of how premium points works and how to use them to keep using premium features even without an activation licence! Are you ready?" ,
                new String[]{
                        workspace.getString(R.string.txt_start),
                        workspace.getString(R.string.txt_quit)},
                (dlg, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        beginWorkspaceToEditorPremiumPointPresentation(workspace);
                    } else {
                        notifyFinished(2);
                    }
                }).setLineSpacing(1f, 1.1f)
                .setCanceledOnTouchOutside2(false).makeNonCancelable();
    }

    /**
     * Highlights, in order, the session's toolbar menu item and the type button of the current
     * editor page. continueOnCancel(true) lets a cancelled target still advance, so
     * onSequenceFinish opens the type selector and waits for a choice. Without a toolbar the
     * tutorial ends with code 5.
     */
    private void showEditorIntroductionPremiumPointsTapTarget(final PremiumSessionControl session) {
        final EditorActivity editor = (EditorActivity) session.getScreen();
        final Toolbar toolbar = ViewUtils.findToolbar(editor.getToolbar());

        if (toolbar == null) {
            notifyFinished(5);
            return;
        }

        final QcmEditorFragment page = editor.getCurrentPage();
        final View qcmTypeMenuView = page.findViewById(R.id.bt_qcm_type);
        final TapTargetSequence sequence = new TapTargetSequence(editor);
        sequence.targets(
                TapTarget.forToolbarMenuItem(
                        toolbar,
                        session.getSessionMenuItemId(),
                        editor.getString(R.string.txt_premium_point_left),
                        editor.getString(R.string.txt_premium_point_left_desc)
                ).dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black),
                TapTarget.forView(
                        qcmTypeMenuView,
                        editor.getString(R.string.txt_qcm_type),
                        editor.getString(R.string.txt_select_qcm_type_desc)
                ).dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black).id(qcmTypeMenuView.getId())
        ).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                // showQcmTypeSelector returns the popup together with its selector; both are
                // passed on so the wait can hook item clicks and dismissal.
                Pair<PopupWindow, QcmTypeSelector> menu = page.showQcmTypeSelector();
                startWaitingForQcmTypeSelection(EditorPremiumPointsPresentationOnboarding.this, session, menu);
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

    /**
     * These static helpers forward to private instance methods; the anonymous listeners call them
     * with the enclosing instance.
     */
    static void startWaitingForQcmTypeSelection(EditorPremiumPointsPresentationOnboarding onboarding, PremiumSessionControl session, Pair<PopupWindow, QcmTypeSelector> menu) {
        onboarding.startWaitingForEditorQcmTypeSelectionUserAction(session, menu);
    }

    static void openCautionConclusionDialog(EditorPremiumPointsPresentationOnboarding onboarding, EditorActivity activity) {
        onboarding.displayCautionConclusionDialog(activity);
    }

    static void openSimpleConclusionDialog(EditorPremiumPointsPresentationOnboarding onboarding, EditorActivity activity) {
        onboarding.displaySimpleConclusionDialog(activity);
    }


    /**
     * Highlights only the points menu item; with continueOnCancel(false) a cancel refreshes the
     * menu, sets the refresh delay back to 1000 and ends with code 2. Finishing it opens the
     * points-spend dialog, whose buttons, cancel and links each lead to one of the two conclusion
     * dialogs.
     */
    private void startDrawingAttentionOnPointChange(final PremiumSessionControl session) {
        final EditorActivity editor = (EditorActivity) session.getScreen();
        final Toolbar toolbar = ViewUtils.findToolbar(editor.getToolbar());
        if (toolbar == null) {
            notifyFinished(5);
            return;
        }

        final TapTargetSequence sequence = new TapTargetSequence(editor);
        sequence.targets(
                TapTarget.forToolbarMenuItem(
                        toolbar,
                        session.getSessionMenuItemId(),
                        editor.getString(R.string.txt_premium_point_left),
                        editor.getString(R.string.txt_premium_point_left_desc)
                ).dimColor(android.R.color.black)
                        .outerCircleColor(R.color.onboarding_tap_target).targetCircleColor(android.R.color.white).transparentTarget(true).textColor(android.R.color.black)
        ).continueOnCancel(false).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                ((EditorActivity) session.getScreen()).invalidateOptionsMenu();
                // The menu is invalidated and the refresh delay restored before the spend dialog
                // is built from the session's current points.
                session.setRefreshDelay(1000);
                Monetization.getPreferences().setBalance(-1);

                final AlertDialogFragment2 dialog = PremiumDialogs.createPointsSpendDialog((FragmentActivity)session.getScreen(), session.getPoints());
                // A button click runs the simple conclusion through runOnActivity for the editor's
                // class in default mode, using the session's current screen.
                dialog.addButtonClickListener((optionsDiag, index) -> {
                    OnboardingHelper.runOnActivity(
                            ((EditorActivity)session.getScreen()).getApplication(),
                            editor.getClass(),
                            () -> {
                                openSimpleConclusionDialog(EditorPremiumPointsPresentationOnboarding.this, (EditorActivity) session.getScreen());
                            }, OnboardingHelper.MODE_DEFAULT);
                });
                // Negative and neutral buttons lead to the caution conclusion.
                dialog.addShowListener(di -> {
                    // The caution path first schedules the caution conclusion and then dismisses
                    // the spend dialog.
                    View.OnClickListener onDismissCautionDialog = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCautionConclusionDialog(EditorPremiumPointsPresentationOnboarding.this, editor);
                            di.dismiss();
                        }
                    };
                    // getButton may return null when the dialog has no such button, so each
                    // listener is set only if the button exists; this is done in the show
                    // listener.
                    final View button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if(button != null)button.setOnClickListener(onDismissCautionDialog);
                    final View buttonQuit = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if(buttonQuit != null)buttonQuit.setOnClickListener(onDismissCautionDialog);
                });
                // Cancelling the spend dialog leads to the simple conclusion, not the caution one.
                dialog.addCancelListener(di -> openSimpleConclusionDialog(EditorPremiumPointsPresentationOnboarding.this, editor));
                dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String url, LinkDialog.LinkType linkType, String imagePath) {
                        // Clicking a link in the dialog's text dismisses it and shows the caution
                        // conclusion, whatever the link type.
                        dialog.dismiss();
                        openCautionConclusionDialog(EditorPremiumPointsPresentationOnboarding.this, editor);
                    }


                    @Override
                    public void onLongClick(String text) {

                    }
                });
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                ((EditorActivity)session.getScreen()).invalidateOptionsMenu();
                session.setRefreshDelay(1000);
                notifyFinished(2);
            }
        });

        sequence.start();

    }

    /**
     * Raises the session refresh delay to 10000 while the type selector is open; both outcomes set
     * it back to 1000. Picking an item moves on to the points highlight, while closing the popup
     * without a choice ends with code 2.
     */
    private void startWaitingForEditorQcmTypeSelectionUserAction(PremiumSessionControl session, Pair<PopupWindow, QcmTypeSelector> menu) {
        session.setRefreshDelay(10000);
        final PopupWindow window = menu.first;
        menu.second.setItemClickListener((view, label, index) -> {
            session.setRefreshDelay(1000);
            // The dismiss listener is cleared before moving on, so closing the popup after a
            // choice does not also end the tutorial with code 2.
            window.setOnDismissListener(null);
            startDrawingAttentionOnPointChange(session);
            return false;
        });

        window.setOnDismissListener(() -> {
            session.setRefreshDelay(1000);
            notifyFinished(2);
        });

    }
}
