/*
 * Decides when the app may interrupt the user with a feedback prompt, picks which prompt to show
 * and records the answer so later decisions can use it. All persisted state lives in the
 * "feedback" CacheStore: per prompt type a <type>_state answer code, a <type>_date and a
 * <type>_suggestion_count, plus eligible_feedback_<type> flags and the global time_last_feedback,
 * type_last_feedback and should_force_feedback keys. Callers go through requestFeedback or
 * shouldShowFeedback, which first check the in-memory enabled gate and the spacing in
 * isFeedbackDue, then try the per-type eligibility checks in a fixed priority order. The show*
 * dialogs write back through recordFeedbackState or saveFeedbackState and recordFeedbackShown, and
 * those writes feed the next eligibility decision. The class also drives the Play in-app review
 * flow with a store-page fallback, builds support e-mail intents, and exports or imports the whole
 * store for synchronization.
 */
package app.feedback;

import data.DataManager;

import ui.ActionFragment;
import ui.PagerHost;
import callbacks.ResultCallback2;

import cache.CacheStore;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;

import app.dialogs2.MessageDialog2;
import app.dialogs2.QcmDialogs;

import app.io2.FileAccess;
import app.io2.ParcelableValueHolder;

import resources.QcmLayouts;
import resources.QcmStrings_;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.onboardings.HomeBottomSheetOptionMenuOverviewOnboarding;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.utils.SocialLinks;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.quasatro.core.utils.PayLoad;

import device.DeviceUtils;


import utils.StringUtils;

import helpers.ActivityLauncher;
import links.LinkDialog;
import tools.ReviewLauncher;
import events.EventBus;
import toolkit.EventData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton obtained through getInstance. Its only in-memory state is the enabled
 * gate, the two main-thread handlers and one tracked timer; everything else is read back from the
 * preference store on each call, so decisions reflect the latest recorded answers.
 */
public class FeedbackManager {
    /**
     * Used both as the Log tag and as the analytics tag passed to logCommunicationItem and
     * logEmailForImprovement.
     */
    public final String feedbackTag = "feeback";
    /**
     * Prompt type whose eligibility key is eligible_feedback_flash_rate_app; isFlashRateEnabled
     * reads it with a default of true.
     */
    private final String flashRateKey = "flash_rate_app";


    /**
     * Posts delayed prompts for requestFeedback. That method clears every pending callback on this
     * handler before posting, so only the most recent delayed prompt survives.
     */
    Handler mainHandler;
    /**
     * Kept apart from mainHandler so that clearing pending prompts in requestFeedback does not
     * also drop the timers that set enabled back to true.
     */
    Handler timerHandler;
    Application application;
    /**
     * In-memory gate checked first by requestFeedback, shouldShowFeedback, scheduleFeedbackReset
     * and awaitEventsWithTimeout. It is not persisted, so a new process starts with it set to
     * true.
     */
    boolean enabled=true;
    /**
     * Lazily created by getInstance under the class lock.
     */
    static FeedbackManager instance;
    /**
     * The one delayed re-enable task that can still be cancelled. scheduleFeedbackReset and
     * awaitEventsWithTimeout both assign it, so a later timer replaces the reference to an earlier
     * one without removing it from timerHandler.
     */
    Runnable pendingRunnable;

    /**
     * Both handlers are bound to the main looper, so posted prompts and timers run on the UI
     * thread.
     */
    private FeedbackManager(Application application){
        mainHandler = new Handler(Looper.getMainLooper());
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.application = application;
        if(isFlashRateEnabled()) {

            // The rate-app event handler is registered only when flash rating is enabled at the
            // moment the singleton is built; later changes to the flag or to the rating answers do
            // not add or remove it.
            EventBus.getInstance().register(new RateAppEventHandler(this, application), "exercise.signal", "q_and_a_import_completed");
        }
    }



    /**
     * Shared dismiss-listener body that reopens the gate closed by createWorkspaceAccessDialog.
     */
    private static void enableOnDismiss(FeedbackManager manager, DialogInterface d){
        manager.setEnabled(true);
    }

    /**
     * All gates must pass: no "mailto" communication logged yet, the remote config allows
     * email_us, its eligibility flag (default true) is set, the rating prompts were refused
     * according to hasDeclinedRating, and the user meets at least one usage profile.
     */
    private boolean isEmailUsEligible(Context context){

        // Any positive last-communication time blocks this prompt for good, and showEmailUsDialog
        // logs exactly that "mailto" item when the user accepts, so the prompt cannot return after
        // a successful e-mail.
        long time = AnalyticsLogger.getInstance(context).getLastCommunicationTimeFor("mailto");
        if(time>0) return false;
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("email_us");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("email_us", true);
        boolean stateOk = isEmailUsStateOk();
        // Any one of the three profiles is enough: past the adept duration, enough questions
        // created, or enough quizzes played.
        boolean eligibleUseDurationEligible = isAdept() ||isCreator() ||isPlayer();
        return eligible && elected  &&  stateOk && eligibleUseDurationEligible;
    }

    /**
     * Requires the remote-config permission, the type's eligibility flag (default true), the state
     * checks in isFbkGpJoinStateOk and at least one of the discover, creator or player profiles.
     */
    private boolean isGpJoinEligible(){
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("fbk_gp_join");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("fbk_gp_join", true);
        boolean notDeclined = isFbkGpJoinStateOk();
        boolean eligibleUseDurationEligible = isDiscover() ||isCreator() ||isPlayer();
        return eligible && elected && notDeclined && eligibleUseDurationEligible;
    }

    /**
     * Same gate as isGpJoinEligible, but reads the fbk_like keys.
     */
    private boolean isFbkLikeEligible(){
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("fbk_like");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("fbk_like", true);

        boolean notDeclined = isFbkLikeStateOk() ;
        boolean eligibleUseDurationEligible = isDiscover() ||isCreator() ||isPlayer();
        return eligible && elected && notDeclined && eligibleUseDurationEligible;
    }

    /**
     * The returned value requires the eligibility flag, a still-pending invitation, the creator
     * threshold and one of the discover or player profiles; the remote-config flag only serves as
     * an early exit.
     */
    private boolean isProDiscoverEligible(){
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("pro_discover");
        if(!eligible) return false;
        boolean eligibleInvitation = isEligibleFeedback("pro_discover", true);
        boolean invitationAvailable = isProDiscoverPending();
        boolean eligibleUserDurationEligible = isDiscover() ||isPlayer();
        boolean creator = isCreator();
        return eligibleInvitation && invitationAvailable && creator && eligibleUserDurationEligible;
    }

    /**
     * Needs rating invitations to be allowed, the remote-config permission, the eligibility flag
     * and the rules in isGplayVoteDue.
     */
    private boolean isGplayVoteEligible(){

        if(!isRateInvitationAllowed()) return false;

        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("gplay_vote");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("gplay_vote", true);
        boolean due = isGplayVoteDue();
        return eligible && elected && due;
    }

    /**
     * Stricter than the other profile gates: the user must be loyal, a creator and a player at
     * once, and isGplayRate5StarsDue must hold.
     */
    private boolean isGplayRate5StarsEligible(){
        if(!isRateInvitationAllowed()) return false;
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("gplay_rate_5_stars");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("gplay_rate_5_stars", true);
        boolean due = isGplayRate5StarsDue();

        boolean eligibleUserDurationEligible = isLoyal() ;
        // Combined with AND, unlike the OR of the other checks, so one unmet threshold blocks this
        // prompt.
        eligibleUserDurationEligible = eligibleUserDurationEligible && isCreator() && isPlayer();


        return elected & due && eligibleUserDurationEligible;
    }

    /**
     * The eligibility flag defaults to false here, so this prompt stays off until
     * setEligibleFeedback("update_info", true) is called, and it is offered only while no answer
     * is stored (state 0).
     */
    public boolean isUpdateInfoEligible() {
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("update_info");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("update_info", false );
        int userResponse = getPreferences().getInt("update_info_state", 0);
        return eligible && elected && userResponse==0;
    }
    /**
     * Blocked if the gplay_vote answer is -1 or -3, if the type's flag (default false) is unset,
     * if no active licence exists, or if a stored state other than -2 exists.
     */
    private boolean isUpdateRatingEligible() {
        if(!isRateInvitationAllowed()) return false;
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("update_rating");
        if(!eligible) return false;

        int voteState = getPreferences().getInt("gplay_vote_state", 0);
        boolean hasDeclined = voteState == -3 || voteState == -1;


        boolean elected = isEligibleFeedback("update_rating", false );
        // -2 is also the default when nothing is stored, so an unanswered prompt and an answer of
        // -2 both keep it eligible.
        int userResponse = getPreferences().getInt("update_rating_state", -2);
        boolean monetizationActive = isMonetizationActive();
        return !hasDeclined && elected && userResponse==-2 &&  monetizationActive;
    }
    /**
     * Offered only when its flag (default false) is set, the stored state is still 0 and the
     * gplay_vote answer is neither -1 nor -3; rating invitations are not checked here.
     */
    private boolean isUpdateTranslationInfoEligible() {
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("update_translation_info");
        if(!eligible) return false;

        int voteState = getPreferences().getInt("gplay_vote_state", 0);
        boolean hasDeclined = voteState == -3 || voteState == -1;

        boolean elected = isEligibleFeedback("update_translation_info", false );
        int userResponse = getPreferences().getInt("update_translation_info_state", 0);

        return !hasDeclined && elected && userResponse==0;
    }

    /**
     * Same shape as isUpdateRatingEligible, but it does not look at the gplay_vote answer.
     */
    private boolean isUpdateTranslationRatingEligible() {
        if(!isRateInvitationAllowed()) return false;
        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("update_translation_rating");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("update_translation_rating", false );
        int userResponse = getPreferences().getInt("update_translation_rating_state", -2);
        boolean monetizationActive = isMonetizationActive();
        return elected && userResponse==-2 &&  monetizationActive;
    }

    /**
     * Needs the remote permission, the eligibility flag (default true), the delay rule in
     * isUsefulnessDue and any one of the discover, creator or player profiles.
     */
    private boolean isUsefulnessEligible(){


        boolean eligible = getRemoteConfig().getCommunication().isFeedbackAllowed("usefulness");
        if(!eligible) return false;
        boolean elected = isEligibleFeedback("usefulness", true);
        boolean due = isUsefulnessDue();
        boolean eligibleUseDurationEligible = isDiscover() ||isCreator() ||isPlayer();

        return elected && due && eligibleUseDurationEligible;
    }
    /**
     * Runs when the user keeps legacy storage instead of granting folder access: it logs the
     * refusal, lifts the SAF-only enforcement, explains the consequences, and asks the current
     * pager fragment to run action 8198.
     */
    private void showSafDeniedDialog(FragmentActivity activity, FeedbackManager manager, final AlertDialogFragment2 dialogFragment, int which) {

        QcmMaker.getUserStorage().logSafEvent("denied_saf_rebasing");
        // Without this the workspace would keep requiring the storage access framework after the
        // user has just refused it.
        QcmMaker.getWorkspace().setSafOnlyEnforced(false);
        String message = activity.getString(QcmStrings_.saf_denied_message)+"\n\n";
        // The message is shown as HTML, so newlines are turned into <br/> before it is set; plain
        // newlines would collapse.
        message+=(activity.getString(QcmStrings_.saf_denied_details));

         createOnboardingDialog(activity)

                .setTitle(activity.getString(QcmStrings_.saf_denied_title))
                .setMessage(message.replaceAll("\n","<br/>"))

                .setLinkClickListener(new LinkClickListener(this, activity))
                .addDismissListener(d -> enableOnDismiss(manager, d))
        ;

        // Only a PagerHost can tell which fragment is in front; any other activity skips the
        // follow-up action.
        if(activity instanceof PagerHost) {
            PagerHost pagerHost = (PagerHost) activity;

            Fragment current = pagerHost.getFragmentAt(pagerHost.getCurrentPosition());
            if (current instanceof ActionFragment) {
                ((ActionFragment) current).dispatchAction(8198, Boolean.TRUE);
            }
        }

    }

    /**
     * Delayed end of awaitEventsWithTimeout: it runs after the delay even if no event arrived,
     * removes the listener so a later event cannot re-enable again, and reopens the gate.
     */
    private void onQcmImportCompleted(EventBus.EventListener signalListener) {
        pendingRunnable = null;
        EventBus.getInstance().unregister(signalListener);

        setEnabled(true);
    }

    /**
     * Body of the scheduleFeedbackReset timer; it clears the reference so a later reset sees no
     * pending timer.
     */
    private void onTimerExpired() {
        pendingRunnable = null;
        setEnabled(true);
    }

    /**
     * Fallback used by the review flow; it tags the store visit as "rate_us_on_gplay" and passes
     * the flag through unchanged.
     */
    private static void openGooglePlayRating(FragmentActivity activity, boolean isReviewWidget) {
        rateOnStore(activity, "rate_us_on_gplay", isReviewWidget);
    }
    /**
     * A missing key yields defValue, so callers choose per type whether an unset prompt counts as
     * eligible (true) or must be turned on (false).
     */
    public boolean isEligibleFeedback(String tag, boolean defValue) {
        return getPreferences().getBoolean("eligible_feedback_" + tag, defValue);
    }

    /**
     * Returns this so several flags can be set in one chained expression.
     */
    public FeedbackManager setEligibleFeedback(String tag, boolean eligible) {
        getPreferences().putBoolean("eligible_feedback_" + tag, eligible);
        return this;
    }

    /**
     * Non-cancelable dialog with one button; the click goes to RatingClickHandler, which records
     * the answer under the given type.
     */
    private AlertDialogFragment2 createSafRebasingDialog(FragmentActivity activity, String type) {
        FeedbackManager manager = FeedbackManager.getInstance();

        AlertDialogFragment2 dialogFragment2 = DialogUtils.buildMessageDialog(activity, QcmLayouts.dialog_rebasing, activity.getString(QcmStrings_.rebasing_title),
                activity.getString(QcmStrings_.rebasing_message).replace("\n", "<br/>"),
                new String[]{activity.getString(QcmStrings_.rebasing_button)}, new RatingClickHandler(manager, type, activity))
                .setForceStackButtons(true)

                .clearLinkAction();

        dialogFragment2.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // markForceFeedback sets should_force_feedback, so if the app is closed before the
                // user answers, isFeedbackDue returns true on the next run; recording an answer
                // clears the flag again.
                manager.markForceFeedback();
            }
        });
        // The user has to press the button; back or an outside touch cannot dismiss it.
        dialogFragment2.setCancelable(false);

        return dialogFragment2;
    }

    /**
     * Two-button dialog; after recording the answer it hands over to an onboarding flow chosen by
     * the current workspace mode.
     */
    private AlertDialogFragment2 createDualModeUpdateDialog(FragmentActivity activity, String type) {

        AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);
        return DialogUtils.buildMessageDialog(activity, QcmLayouts.dialog_feedback, activity.getString(QcmStrings_.dual_mode_title),
                activity.getString(QcmStrings_.dual_mode_message)
                        + "<br/><br/>" + activity.getString(QcmStrings_.dual_mode_details),
                new String[]{activity.getString(QcmStrings_.button_discover), activity.getString(QcmStrings_.button_later)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 fragment, int action) {
                        // Recording first means the answer, its date and the incremented
                        // suggestion count are stored even if the onboarding start below fails.
                        FeedbackManager.this.recordFeedbackState(type, action);
                        analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), type, action);
                        if (action == -1) {
                            ToastUtils.makeToast(activity, "\uD83D\uDE0E Cool...",Toast.LENGTH_SHORT).show();
                        }
                        // In DUAL mode the update_info onboarding receives the button code;
                        // otherwise welcome_v2 is started with the fixed value 5 whatever was
                        // clicked.
                        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
                            OnboardingManager.getInstance().start(activity, "home", "update_info", true, action);
                        }
                        else {
                            OnboardingManager.getInstance().start(activity, "home", "welcome_v2", true, 5);
                        }
                    }
                });
    }

    /**
     * Order of preference: a required folder rebasing comes first, then the plain onboarding when
     * the workspace is accessible, otherwise a request for workspace access.
     */
    private AlertDialogFragment2 createFeedbackDialog(FragmentActivity activity, String type) {

        if(FileAccess.isRebasingRequired(activity)) {
            return createSafRebasingDialog(activity, type);
        }

        if(QcmMaker.getWorkspace().canAccessWorkspace()) {

            return createOnboardingDialog(activity);

        } else {
            return createWorkspaceAccessDialog(activity, type);
        }
    }

    /**
     * Asks the user to pick the workspace folder; the gate stays closed from here until an
     * onboarding dialog opened afterwards is dismissed.
     */
    private AlertDialogFragment2 createWorkspaceAccessDialog(FragmentActivity activity, String type) {
        FeedbackManager manager = FeedbackManager.getInstance();
        // Closing the gate stops other prompts from appearing on top of the access request.
        manager.setEnabled(false);

        AlertDialogFragment2 dialogFragment2 = QcmDialogs.showDialog(activity, new ResultCallback2<Uri>() {
            @Override
            public void onComplete(Uri uri) {
                QcmMaker.getUserStorage().logSafEvent("confirm_saf_rebasing");
                if(activity instanceof PagerHost) {
                    PagerHost pagerHost = (PagerHost) activity;

                    Fragment current = pagerHost.getFragmentAt(pagerHost.getCurrentPosition());
                    if (current instanceof ActionFragment) {
                        // once the workspace action completes, show the onboarding and re-enable feedback on dismiss
                        ((ActionFragment) current).requestAction(6154).thenOn(result ->
                                createOnboardingDialog(activity).addDismissListener(d -> enableOnDismiss(manager, d)));
                    }
                }
            }
        }).setTitle(activity.getString(QcmStrings_.workspace_access_title)).setMessage(activity.getString(QcmStrings_.workspace_access_message));

        dialogFragment2.setPositiveButtonText(activity.getString(QcmStrings_.workspace_access_button));
        dialogFragment2.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Forcing feedback while this dialog is visible means an unanswered request comes
                // back through isFeedbackDue on the next launch.
                manager.markForceFeedback();
            }
        });
        dialogFragment2.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkDialog.LinkType link, String text) {
                // Any link in the message acts as the positive button, so tapping the text also
                // starts the folder picker.
                dialogFragment2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }

            @Override
            public void onLongClick(String url) {

            }
        }).setCancelable(false);

        // The keep-legacy choice is offered only from Android 10 (Q) on, when the workspace allows
        // legacy mode and the app still runs with legacy external storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && QcmMaker.getWorkspace().isLegacyModeAllowed() && Environment.isExternalStorageLegacy()) {
            dialogFragment2.setNeutralButtonText(activity.getString(QcmStrings_.workspace_keep_legacy_button));
            dialogFragment2.setNeutralButtonListener((dialog, which) -> showSafDeniedDialog(activity, manager, dialog, which));
        }
        return dialogFragment2;
    }

    /**
     * Single-button dialog that starts the bottom-sheet overview onboarding and turns its outcome
     * into an update_info answer; it cannot be cancelled or dismissed by an outside touch.
     */
    private AlertDialogFragment2 createOnboardingDialog(FragmentActivity activity) {


        return  DialogUtils.buildMessageDialog(activity, QcmLayouts.dialog_feedback, activity.getString(QcmStrings_.update_info_title),
                activity.getString(QcmStrings_.update_info_message),
                new String[]{activity.getString(QcmStrings_.button_continue)}, new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 fragment, int action) {

                        OnboardingManager.getInstance().start(activity, "home", HomeBottomSheetOptionMenuOverviewOnboarding.NAME, true, null, new Onboarding.OnboardingListener() {
                            @Override
                            public void onPrepare(Onboarding flow) {

                            }

                            @Override
                            public void onPrepared(Onboarding flow) {

                            }

                            @Override
                            public void onOnboardingStarted(Onboarding flow) {

                            }

                            @Override
                            public void onOnboardingFinished(Onboarding flow, int action, PayLoad payLoad) {
                                // Onboarding action 2 maps to -1, 3 maps to 5 and anything else to
                                // 4.
                                int uiAction = action==2 ? -1 : action==3 ? 5 : 4;
                                int grade = 0;
                                // Example: action 2 with grade 5 gives state -2, grade 6 gives -1
                                // and grade 7 gives 5; action 3 keeps 5 and ignores any grade.
                                int state = uiAction;

                                // the grade picked in the onboarding refines a positive answer
                                if(payLoad.isVariableDefined(0) && uiAction ==  -1) {
                                    grade = payLoad.getIntVariable(0);
                                    if(grade ==4) {
                                        state = -3;
                                    } else if(grade ==5) {
                                        state = -2;
                                    } else if(grade ==6) {
                                        state = -1;
                                    } else if(grade ==7) {
                                        state = 5;
                                    }
                                }
                                AnalyticsLogger logger = QcmMaker.getUserStorage();
                                FeedbackManager.this.recordFeedbackState("update_info", state);
                                logger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_info", state);
                                // Grade 7 is recorded as state 5, but from here on the onboarding
                                // log and the event name carry 7, for example "intro_feeling_7".
                                if(grade == 7) {
                                    state = grade;
                                }
                                logger.logOnboardingEvent("home", "update_info", state, grade);
                                logger.logSafEventNamed("intro_feeling_" + state, "onboarding");
                            }
                        });
                    }
                })
                .setCanceledOnTouchOutside2(false)
                .makeNonCancelable();
    }

    /**
     * Pending while no pro_discover answer is stored and the build does not have the standard
     * signature.
     */
    private boolean isProDiscoverPending(){
        boolean remind = getPreferences().getInt("pro_discover_state", 0) == 0;
        return remind && !QcmMaker.isStandardSignature();
    }

    /**
     * Offered only after the rating prompts were refused, and then only while the stored email_us
     * answer is neither -1 nor -3.
     */
    private boolean isEmailUsStateOk(){
        boolean rateInvitationDeclined = hasDeclinedRating();
        if(!rateInvitationDeclined) return false;
        int feedbackState = getPreferences().getInt("email_us_state", 0);
        return feedbackState != -1 && feedbackState != -3;
    }

    /**
     * Flash rating stays on while its flag (default true) is set and no rating prompt has been
     * refused.
     */
    private boolean isFlashRateEnabled() {
        boolean isFlashRateEligible = isEligibleFeedback(flashRateKey, true);
        return isFlashRateEligible && !hasDeclinedRating();
    }


    /**
     * Needs both a refused rating and SocialLinks.isFacebookInstalled; any other combination
     * returns false without reading the stored answer.
     */
    private boolean isFbkLikeStateOk(){
        boolean rateInvitationDeclined = hasDeclinedRating();
        if(rateInvitationDeclined && SocialLinks.isFacebookInstalled(QcmMaker.getInstance())) {
            int feedbackState = getPreferences().getInt("fbk_like_state", 0);
            return feedbackState != -1 && feedbackState != -3;
        }
        return false;
    }

    /**
     * Same rule as isFbkLikeStateOk, applied to the fbk_gp_join answer.
     */
    private boolean isFbkGpJoinStateOk(){
        boolean rateInvitationDeclined = hasDeclinedRating();
        if(rateInvitationDeclined && SocialLinks.isFacebookInstalled(QcmMaker.getInstance())) {
            int feedbackState = getPreferences().getInt("fbk_gp_join_state", 0);
            return feedbackState != -1 && feedbackState != -3;
        }
        return false;
    }

    /**
     * Decides whether the in-app vote is due from Play services, the stored answers, purchases,
     * ads settings and how often it was already suggested.
     */
    private boolean isGplayVoteDue(){

        if(!AppLinkUtils.isPlayServicesAvailable(application) ) return false;
        CacheStore cacheStore = getPreferences();
        if(cacheStore == null) return false;
        // Reads the same key that getFeedbackState("usefulness") uses; a "no" to usefulness makes
        // the vote due without any time condition.
        boolean usefulnessDeclined = cacheStore.getInt("usefulness_state", 0) == -1;
        int userResponse = cacheStore.getInt("gplay_vote_state", 0);

        // State 5 is written by rateOnStore after a store visit, so after that the vote is never
        // offered again.
        if(userResponse == 5) return false;
        // Television devices, or a missing application, end the check here.
        if(!isContextAlive()) return false;
        // Example: a user with two in-app purchases and no active licence still qualifies through
        // this branch.
        boolean purchaseEligible = Monetizer.hasActiveLicence() || Monetizer.getInAppPurchaseCount()>=2;

        // Without a usefulness refusal, the user needs the discovery usage time or the loyal
        // duration, and must not have answered the vote yet (state 0).
        boolean discoverEligible = usefulnessDeclined || ((hasUsedDiscoveryTime() || isLoyal()) && userResponse== 0);

        // True when ads are off and no ad removal was requested, or when exactly one purchase was
        // made and ad removal was requested.
        boolean adsCondition = !Monetizer.isAdsEnabled() && !Monetizer.isNoAdsRequested() || (Monetizer.getInAppPurchaseCount()==1 && Monetizer.isNoAdsRequested());

        // A purchase path is enough alone; the discovery path also needs the ads condition.
        boolean discoverPurchaseEligible = purchaseEligible || (discoverEligible && adsCondition);


        // The vote is suggested at most twice: with a count of 2 the method returns false whatever
        // else holds.
        int feedbackSuggestionCount = getSuggestionCount("gplay_vote");
        return discoverPurchaseEligible
                && feedbackSuggestionCount<2 && userResponse!= 4
                && userResponse!= -1
                && userResponse!= -3;
    }


    /**
     * Due once enough time has passed since the in-feed rating answer, the recall limit is not
     * exceeded, and, when configured, the licence is old enough.
     */
    private boolean isGplayRate5StarsDue(){
        boolean rateInvitationDeclined = hasDeclinedRating();
        if(rateInvitationDeclined) return false;

        // "gplay_vote_feed" is the event tag showRatingDialog builds for the "feed" suffix that
        // requestFeedback uses; with no stored date the value is 0 and the time condition below
        // holds at once.
        int voteUserResponse = getFeedbackState("gplay_vote_feed");
        long timeVote =  getFeedbackDate("gplay_vote_feed");
        long time = System.currentTimeMillis();
        // Example: an answer stored 10 days ago with an adept duration of 7 days gives a diff
        // above the threshold, so that part passes.
        long diff = time-timeVote;

        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();



        long durationToBeAdept = communication.getTimeKeepingAppToBeAdept();
        int feedbackSuggestionCount = getSuggestionCount("gplay_rate_5_stars");
        boolean isCtxAlive = isContextAlive();
        // The count may equal the configured maximum, so with a maximum of 2 the prompt is still
        // allowed after two suggestions and blocked after three.
        boolean schedule = isCtxAlive && diff>= durationToBeAdept && feedbackSuggestionCount <=communication.getMaxAllowedRateAppRecallAttempt()
                && voteUserResponse != -1&& voteUserResponse != -3;
        if(schedule) {

            // Null means no licence-age rule; the result then stays schedule.
            Long durationLicenceElapsedDays = communication.getActiveLicenceLifeTimeDaysToAllowAppRatingRecall();
            if(durationLicenceElapsedDays != null) {
                Entitlement licence = QcmMaker.getInstance().getEntitlement();
                if(licence != null) {
                    // Replaces the schedule result: with a configured 30 days, a licence 31 days
                    // old returns true and one exactly 30 days old returns false.
                    return licence.getElapsed(TimeUnit.DAYS) > durationLicenceElapsedDays;
                }
            }
        }

        return schedule;
    }

    /**
     * Read on every call, so checks follow remote-config changes without a restart.
     */
    RemoteConfiguration getRemoteConfig() {
        return QcmMaker.getInstance().getRemoteConfiguration();
    }

    /**
     * Returns this so it can be chained, as enableOnDismiss and the dialog builders do.
     */
    public FeedbackManager setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Closes the gate for the given time without cancelling an existing timer; returns false if
     * the gate is already closed.
     */
    public boolean scheduleFeedback(Long timeTOWaitBeforeAcceptingFeedback) {
        return scheduleFeedbackReset(timeTOWaitBeforeAcceptingFeedback, false);
    }

    /**
     * Sets should_force_feedback so the next isFeedbackDue returns true, and clears the
     * ignore-licence flag.
     */
    public void markForceFeedback() {
        setForceFeedback(false);
    }

    /**
     * Closes the gate and, for a positive delay, reopens it later on timerHandler. With
     * resetPending set, a pending timer is cancelled first and the gate is closed again even if it
     * was already closed.
     */
    public boolean scheduleFeedbackReset(Long timeTOWaitBeforeAcceptingFeedback, boolean resetPending) {

        // Only a tracked timer is removed; if none is tracked this branch is skipped and the
        // enabled check below applies instead.
        if(resetPending && pendingRunnable!=null){
            timerHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }

        else if(!isEnabled()) return false;

        // A null or non-positive delay leaves the gate closed until some other code calls
        // setEnabled(true).
        setEnabled(false);
        // Example: a delay of 60000 reopens the gate one minute later unless another reset cancels
        // the timer first.
        if(timeTOWaitBeforeAcceptingFeedback!=null && timeTOWaitBeforeAcceptingFeedback>0){
            timerHandler.postDelayed(pendingRunnable = ()->onTimerExpired(), timeTOWaitBeforeAcceptingFeedback);
        }
        return true;
    }

    /**
     * Closes the gate until one of the named events arrives, with no delay timer and no minimum
     * wait.
     */
    public boolean awaitEvents(String... events){
        return awaitEventsWithDelay(events, null);
    }


    /**
     * The argument only sets should_ignore_licence_lake; should_force_feedback is always set to
     * true.
     */
    public void setForceFeedback(boolean canIgnoreLicenceDuration) {
        getPreferences().putBoolean("should_force_feedback", true);
        getPreferences().putBoolean("should_ignore_licence_lake", canIgnoreLicenceDuration);
    }
    /**
     * Like awaitEvents, plus a timer that reopens the gate after delay milliseconds even if no
     * event comes.
     */
    public boolean awaitEventsWithDelay(String[] events, Long delay) {
        return awaitEventsWithTimeout(events, delay, null);
    }
    /**
     * After removal getFeedbackState returns 0 and getFeedbackDate returns 0; the suggestion count
     * is kept.
     */
    public void resetFeedbackState(String feedback){
        getPreferences().remove(feedback+"_state");
        getPreferences().remove(feedback+"_date");
    }
    /**
     * Closes the gate and reopens it on a matching event once timeout milliseconds have passed
     * since this call, or after delay milliseconds through the timer. Returns false without
     * registering when the gate is already closed.
     */
    public boolean awaitEventsWithTimeout(String[] events, Long delay, Long timeout) {
        if(!isEnabled()) return false;

        setEnabled(false);
        // Captured once so every event measures its elapsed time from the moment of the call.
        final long time = System.currentTimeMillis();
        EventBus bus = EventBus.getInstance();
        EventBus.EventListener signalListener = new EventBus.EventListener() {
            @Override
            public boolean onEvent(String event, EventData payload) {
                // With no timeout the wait is taken as 0, which reopens the gate on the first
                // event.
                long timeToWait = timeout!=null? System.currentTimeMillis() - time:0;

                // Example: with a timeout of 5000, an event after 3000 ms is ignored and one after
                // 6000 ms reopens the gate and removes this listener.
                if(timeToWait ==0 || timeToWait>=timeout) {

                    setEnabled(true);
                    EventBus.getInstance().unregister(this);
                }
                return false;
            }
        };
        // The listener stays registered until it reopens the gate or the delay timer removes it.
        bus.register(signalListener, events);
        if(delay != null && delay>0) {
            // The timer keeps working after an event has reopened the gate; it then unregisters an
            // already removed listener and sets enabled again.
            timerHandler.postDelayed(pendingRunnable = ()->onQcmImportCompleted(signalListener), delay);
        }
        return true;
    }

    /**
     * 0 means no stored answer. The other codes are the dialog results written by
     * recordFeedbackState and saveFeedbackState, where 4 is used for a cancelled dialog.
     */
    public int getFeedbackState(String feedback) {
        return  getPreferences().getInt(feedback+ "_state", 0);
    }

    /**
     * Epoch milliseconds of the last recorded answer for this type, or 0 if none.
     */
    public long getFeedbackDate(String feedback){
        return getPreferences().getLong(feedback+ "_date", 0);
    }
    /**
     * Counts recorded answers, not displays: saveFeedbackState increments it only when asked to.
     */
    public int getSuggestionCount(String type) {
        return getPreferences().getInt(type + "_suggestion_count", 0);
    }

    public void setRateAppInvitation(boolean value){
        getPreferences().putBoolean("is_allow_rate_app_invitation", value);
    }

    /**
     * With nothing stored the current enabled gate is returned, so a closed gate also blocks
     * rating invitations until a value is written.
     */
    public boolean isRateInvitationAllowed() {
        return getPreferences().getBoolean("is_allow_rate_app_invitation", isEnabled());
    }

    /**
     * 0 when no prompt was shown yet; otherwise the answer stored for the last shown type, which
     * may still be 0 if it was never answered.
     */
    private int getLastFeedbackState(){
        String type = getLastFeedbackType();
        if(StringUtils.isBlank(type)) return 0;
        else return getFeedbackState(type);
    }

    /**
     * The instance is built from the QcmMaker application, so this must not be called before that
     * instance exists.
     */
    public static FeedbackManager getInstance(){
        synchronized (FeedbackManager.class){
            if(instance==null ){
                instance = new FeedbackManager(QcmMaker.getInstance());
            }
        }
        return instance;
    }

    /**
     * A null activity skips the onboarding check; otherwise any onboarding on screen blocks
     * prompts regardless of timing.
     */
    private boolean canShowFeedback(Activity activity){
        return !(activity!= null && OnboardingManager.getInstance().isShowing(activity)) && isFeedbackDue();
    }

    /**
     * Measured from the last app update: due once the configured delay has passed and the user has
     * not answered -1 or -3.
     */
    private boolean isUsefulnessDue(){
        int userResponse = getPreferences().getInt("usefulness_state", 0);
        long date = QcmMaker.getLastUpdateTime();

        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        long USEFULNESS_FEEDBACK_DELAY = communication.getTimeForShowingTheUsefulnessFeedback();
        // Example: an update at time t with a delay of 3 days becomes due at t plus 3 days, to the
        // millisecond.
        boolean diff = date+ USEFULNESS_FEEDBACK_DELAY<=System.currentTimeMillis();
        return diff && userResponse != -1 && userResponse != -3;
    }


    /**
     * Only an active licence counts; purchase counts play no part here.
     */
    private boolean isMonetizationActive() {
        return Monetizer.hasActiveLicence();
    }

    /**
     * The same pattern is used by the other profile checks: true once the configured duration has
     * passed since a reference time, here the last app update.
     */
    public boolean isAdept(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        long duration = communication.getTimeKeepingAppToBeAdept();
        return QcmMaker.getLastUpdateTime() +duration <= System.currentTimeMillis();
    }

    public boolean isDiscoverOrAdopter(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        long duration = communication.getTimeKeepingAppToBeAdopter();
        return QcmMaker.getLastUpdateTime() +duration <= System.currentTimeMillis();
    }

    public boolean isConverted(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        long duration = communication.getTimeKeepingAppToBeConverted();
        return QcmMaker.getLastUpdateTime() +duration <= System.currentTimeMillis();
    }

    /**
     * Unlike the others this uses the install time, so an update does not restart the loyal
     * duration.
     */
    public boolean isLoyal(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        long duration = communication.getTimeKeepingAppToBeLoyal();
        return DataManager.getInstallTime() +duration <= System.currentTimeMillis();
    }
    public boolean isVeteran(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        long duration = communication.getTimeKeepingAppToBeVeteran();
        return QcmMaker.getLastUpdateTime() +duration <= System.currentTimeMillis();
    }

    /**
     * The threshold may be met exactly: with a threshold of 5, five added questions already count.
     */
    public boolean isCreator(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        int qnaCountThreshold = communication.getCountQuestionCreatedToBeACreator();
        return AnalyticsLogger.getInstance(application).getAddedQuestionCount()>=qnaCountThreshold;
    }

    /**
     * Uses the force-feedback duration from the remote config as its threshold after the last
     * update.
     */
    public boolean isDiscover(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        long timeDiscoverToForceFeedback = communication.getTimeKeepingAppToForceFeedback();
        return QcmMaker.getLastUpdateTime() +timeDiscoverToForceFeedback <= System.currentTimeMillis();
    }

    public boolean isPlayer(){
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        int qnaAttemptCountThreshold = communication.getCountQpPlayedToBeAPlayer();
        return AnalyticsLogger.getInstance(application).getPlayedQuizCount() >= qnaAttemptCountThreshold;
    }

    /**
     * Each later check overrides the earlier ones, so the last true one wins. Example: loyal and
     * adept both true with the others false gives "adept"; adopter overrides everything.
     */
    public String getUserProfile() {
        String profile = isDiscover() ? "discover" : "beginner";
        profile = isLoyal() ? "loyal" : profile;
        profile = isAdept() ? "adept" : profile;
        profile = isVeteran() ? "veteran" : profile;
        profile = isConverted() ? "converted" : profile;
        return isDiscoverOrAdopter() ? "adopter" : profile;
    }

    /**
     * Spacing rule shared by all prompts: a forced flag wins, then at least 12 hours of uptime,
     * then a minimum interval since the last prompt.
     */
    private boolean isFeedbackDue(){

        CacheStore pref = getPreferences();
        // Set by markForceFeedback and cleared by saveFeedbackState, recordFeedbackShown and
        // markFeedbackShown.
        if(pref.getBoolean("should_force_feedback", false)) return true;

        long currentTime = System.currentTimeMillis();



        long uptime = DataManager.getUptime(TimeUnit.HOURS);
        // Less than 12 hours of uptime never shows a prompt unless the force flag is set.
        if(uptime<12) return false;

        // If no prompt was shown yet, the install time is the reference point.
        long lastTouchedDate = getPreferences().getLong("time_last_feedback", DataManager.getInstallTime());
        if(lastTouchedDate<=0) return false;

        int feedbackState = getLastFeedbackState();

        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        // A last answer of 4 (cancelled) or -2 uses the not-now interval; every other state uses
        // the normal interval. Example: last prompt at t with an interval of 86400000 ms becomes
        // due at t plus one day.
        long TIME_INTERVAL_FEEDBACK = feedbackState==4 || feedbackState==-2 ? communication.getTimeIntervalAfterNotNowFeedback() :communication.getTimeIntervalFeedback();
        return lastTouchedDate + TIME_INTERVAL_FEEDBACK <= currentTime;
    }



    /**
     * Written by recordFeedbackShown with the type of the last displayed prompt.
     */
    public String getLastFeedbackType() {
        return  getPreferences().getString("type_last_feedback");
    }

    /**
     * A missing logger counts as not having used the discovery time.
     */
    public boolean hasUsedDiscoveryTime() {
        AnalyticsLogger logger = QcmMaker.getUserStorage();
        long discoveryTime = getRemoteConfig().getCommunication().getTimeUsageDiscoveryMinutes();
        return logger!=null && logger.getUsageTime(TimeUnit.MINUTES)>=discoveryTime;
    }

    /**
     * Unlike hasUsedDiscoveryTime, this reads the user storage without a null check.
     */
    public boolean hasUsedExperimentationTime() {
        long experimentationTime = getRemoteConfig().getCommunication().getTimeUsageExperimentationMinutes();
        return QcmMaker.getUserStorage().getUsageTime(TimeUnit.MINUTES)>=experimentationTime;
    }

    /**
     * Used as a device guard: prompts that depend on it are skipped on television devices.
     */
    private boolean isContextAlive(){
        return application!=null && !DeviceUtils.isTelevision(application);
    }

    /**
     * Every read and write of this class goes through this store; snapshot and restore work on it
     * as a whole.
     */
    public CacheStore getPreferences(){
        return DataManager.getStore("feedback");
    }

    /**
     * Records an answer and counts it as one more suggestion.
     */
    public void recordFeedbackState(String feedback, int userResponse) {
        saveFeedbackState(feedback, userResponse, true);
    }

    /**
     * Writes the answer and its time, moves the global last-feedback time so isFeedbackDue
     * restarts its interval, and clears the force flag.
     */
    public void saveFeedbackState(String feedback, int userResponse, boolean increaseSuggestionCount) {
        long currentTime = System.currentTimeMillis();
        getPreferences().putInt(feedback+ "_state", userResponse);
        getPreferences().putLong(feedback+ "_date", currentTime);
        getPreferences().putLong("time_last_feedback", currentTime);
        getPreferences().putBoolean("should_force_feedback", false);
        // Example: an existing count of 1 becomes 2, which is enough to stop isGplayVoteDue for
        // the gplay_vote type.
        if(increaseSuggestionCount) {
            String key = feedback + "_suggestion_count";
            int suggestionCount = getPreferences().getInt(key, 0);
            getPreferences().putInt(key, suggestionCount + 1);
        }
    }

    /**
     * Called when a dialog appears, before any answer, so the spacing interval starts from the
     * display and getLastFeedbackState looks at this type.
     */
    public void recordFeedbackShown(String type){

        getPreferences().putBoolean("should_ignore_licence_lake", false);
        getPreferences().putLong("time_last_feedback", System.currentTimeMillis());
        getPreferences().putString("type_last_feedback", type);
        getPreferences().putBoolean("should_force_feedback", false);
    }

    /**
     * Passes true as the settings flag, so a fallback to the store page may show the thank-you
     * toast and record state 5 through rateOnStore.
     */
    private void requestInAppReview(FragmentActivity activity) {
        startReviewFlow(activity, true);

    }


    /**
     * Tries the Play in-app review and falls back to opening the store page if the request fails
     * or the review ends too quickly to have been shown.
     */
    private void startReviewFlow(final FragmentActivity activity, boolean launchedFromSettingsMenu) {


        Runnable fallbackLauncher = () -> openGooglePlayRating(activity, launchedFromSettingsMenu);
        RemoteConfiguration.Communication communication = getRemoteConfig().getCommunication();
        // When the remote config forces store rating the in-app review is skipped entirely.
        if(communication != null && communication.shouldForceAppRatingFromGooglePlayApp()) {
            fallbackLauncher.run();
            return;
        }


        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The review info request is asynchronous; the result is handled in onReviewInfoReady.
        request.addOnCompleteListener(task -> onReviewInfoReady(activity, manager, fallbackLauncher, task));
    }

    /**
     * On success launches both the Play review flow and the ReviewLauncher; on failure logs the
     * error and runs the fallback right away.
     */
    private void onReviewInfoReady(final FragmentActivity activity, ReviewManager manager, final Runnable onCloseCallback, Task<ReviewInfo> task) {
        if(task.isSuccessful()) {
            ParcelableValueHolder markAsCancelled = new ParcelableValueHolder(false);
            final ReviewLauncher finalLauncher = new ReviewLauncher();
            ReviewLauncher.OnRatingHandled callback = new ConsentCallback(markAsCancelled, finalLauncher, activity);
            // Holders are used so the completion lambda can read values set after it is created.
            ParcelableValueHolder startTimeHolder = new ParcelableValueHolder();
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(t -> onReviewFlowCompleted(startTimeHolder, markAsCancelled, finalLauncher, activity, onCloseCallback, t));
            // Set right after the flow is launched; onReviewFlowCompleted subtracts it to measure
            // how long the flow took.
            startTimeHolder.setValue(System.currentTimeMillis());
            finalLauncher.launch(activity, callback);
        }
        else {
            // The exception is read as a ReviewException to get the error code for the log.
            ReviewException error = (ReviewException) task.getException();
            int code = error.getErrorCode();
            QcmMaker.getUserStorage().logSystemEvent("error_show_review_ui");
            Log.e(feedbackTag, "requestReviewFlow: error-code:"+code);
            onCloseCallback.run();
        }
    }

    /**
     * Decides between logging a shown review and falling back to the store page, using elapsed
     * time and the launcher's result.
     */
    private void onReviewFlowCompleted(ParcelableValueHolder startTime, ParcelableValueHolder markAsCancelled, ReviewLauncher finalLauncher, FragmentActivity activity, Runnable onCloseCallback, Task<Void> t) {
        Log.d(feedbackTag, "launchReviewFlow: completed");

        long startTimeValue = (long) startTime.getValue();
        boolean markAsCancelledValue = (boolean) markAsCancelled.getValue();
        long result = System.currentTimeMillis()-startTimeValue;
        finalLauncher.dismiss(activity);

        // Example: a flow that completes after 200 ms, or one where the launcher reported false,
        // opens the store page; 800 ms with true only logs the event.
        if(result>500 && markAsCancelledValue) {
            QcmMaker.getUserStorage().logSystemEvent("rate_us_review_ui");
        }
        else {
            onCloseCallback.run();
        }
    }

    /**
     * Exported for synchronization without the local sync time; rating answers and counts are only
     * exported once a rating was refused.
     */
    public Map getPreferencesSnapshot() {
        Map all = getPreferences().getAll();
        all.remove("last_synchronization_time");
        // While no refusal exists, the rating keys stay device-local so a restore cannot copy an
        // unfinished state to another device.
        if(!hasDeclinedRating()) {
            all.remove("gplay_vote_state");
            all.remove("gplay_rate_5_stars_state");
            all.remove("gplay_vote_suggestion_count");
            all.remove("gplay_rate_5_stars_suggestion_count");
        }
        return all;
    }

    /**
     * Copies every entry into the local store and marks the time of the restore.
     */
    public void restorePreferences(Map preferences) {
        CacheStore target = getPreferences();
        // Written before the entries, so an incoming last_synchronization_time would overwrite it;
        // snapshots from getPreferencesSnapshot carry none.
        target.putLong("last_synchronization_time", System.currentTimeMillis());
        for(Map.Entry entry: ((Set<Map.Entry>)preferences.entrySet())) {
            target.put((String) entry.getKey(), entry.getValue());
        }
    }

    public void markSynchronized(){
        getPreferences().putLong("last_synchronization_time", System.currentTimeMillis());
    }
    /**
     * Returns null when no synchronization was recorded; a null unit means milliseconds.
     */
    public Long getLastSynchronizationTime(TimeUnit unit) {
        if(unit == null) unit = TimeUnit.MILLISECONDS;
        CacheStore cacheStore = getPreferences();
        if(!cacheStore.contains("last_synchronization_time")) {
            return null;
        }
        // TimeUnit.convert truncates: 90500 ms asked in seconds gives 90.
        return unit.convert(cacheStore.getLong("last_synchronization_time", 0), TimeUnit.MILLISECONDS);
    }

    public boolean hasSynchronized(){
        CacheStore cacheStore = getPreferences();
        return cacheStore.contains("last_synchronization_time");
    }

    /**
     * True when either gplay_vote or gplay_rate_5_stars holds -1 or -3.
     */
    public boolean hasDeclinedRating(){
        int gplayVoteState = getFeedbackState("gplay_vote");
        int rate5StarState = getFeedbackState("gplay_rate_5_stars");
        return gplayVoteState == -1 || gplayVoteState==-3
                || rate5StarState == -1 || rate5StarState==-3;
    }

    /**
     * Any stored answer other than -2 counts, including 4 for a cancelled dialog.
     */
    public boolean isUsefulnessRated() {
        int state = getFeedbackState("usefulness");
        return state!= 0 && state!= -2;
    }
    public boolean isUsefulnessDeclined(){
        int state = getFeedbackState("usefulness");
        return state == -1;
    }
    public boolean isFbkGpJoinDeclined(){
        int state = getPreferences().getInt("fbk_gp_join_state", 0);
        return state == -1;
    }

    public boolean isFbkLikeDeclined(){
        int state = getPreferences().getInt("fbk_like_state", 0);
        return state == -1;
    }

    /**
     * Receives the ReviewLauncher results; the boolean from launch is what onReviewFlowCompleted
     * reads as markAsCancelled.
     */
    private static class ConsentCallback implements ReviewLauncher.OnRatingHandled{
        ParcelableValueHolder markAsCancelled;
        ReviewLauncher finalLauncher;
        Activity activity;
        public ConsentCallback(ParcelableValueHolder markAsCancelled, ReviewLauncher finalLauncher, Activity activity) {

            this.markAsCancelled = markAsCancelled;
            this.finalLauncher = finalLauncher;
            this.activity = activity;
        }

        @Override
        public void onLaunchCompleted(Object result) {
            // The result must be a Boolean; it replaces the false written when the holder was
            // created.
            markAsCancelled.setValue((boolean) result);
        }

        @Override
        public void onDismissCompleted(Object result) {

            // Resets the launcher after it was dismissed by onReviewFlowCompleted.
            finalLauncher.reset();
        }
    }
    /**
     * Handles the button of the rebasing dialog: -1 opens the store page, then the answer is
     * recorded under the dialog type and the rate_us_later onboarding starts.
     */
    private static class RatingClickHandler implements AlertDialogFragment2.ButtonClickListener{
        FeedbackManager manager;
        String type;
        Activity activity;

        public RatingClickHandler(FeedbackManager manager, String type, Activity activity){
            this.manager = manager;
            this.type= type;
            this.activity = activity;
        }

        @Override
        public void onClick(AlertDialogFragment2 fragment, int action) {
            // Passes false as the settings flag, so rateOnStore shows no toast and records no
            // state 5 here.
            if(action == -1) {
                rateFromNavigation(activity, false);
            }

            // On television both rating types also get this answer, which feeds hasDeclinedRating
            // and the vote checks.
            if(DeviceUtils.isTelevision(activity)) {
                manager.recordFeedbackState("gplay_vote", action);
                manager.recordFeedbackState("gplay_rate_5_stars", action);
            }

            manager.recordFeedbackState(type, action);

            AnalyticsLogger.getInstance(activity).logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), type, action);

            // Started for every button, including -1.
            OnboardingManager.getInstance().start((FragmentActivity) activity, "home", "rate_us_later", false);


        }
    }

    /**
     * Shows a three-button e-mail invitation; accepting opens a mail client and logs the "mailto"
     * item that keeps isEmailUsEligible false from then on.
     */
    public void showEmailUsDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);
        analyticsLogger.logShown(activity.getClass().getSimpleName().toLowerCase(), "email_us");
        String title = activity.getString(QcmStrings_.email_us_title);
        String message = activity.getString(QcmStrings_.email_us_message);
        String[] buttons = new String[]{activity.getString(QcmStrings_.button_write_us), activity.getString(QcmStrings_.button_not_now), activity.getString(QcmStrings_.button_no_thanks)};
        AlertDialogFragment2 dialog = MessageDialog2.showWithButtons(activity, title, message, buttons, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                FeedbackManager.this.recordFeedbackState("email_us", result);
                // Only -1 sends mail; every answer is recorded and logged.
                if(result == -1) {
                    sendEmailWithBody(activity,activity.getString(QcmStrings_.email_us_subject,"Beta-0.26.4"), null);
                    ToastUtils.makeToastFromResource(activity, QcmStrings_.email_thanks_toast, Toast.LENGTH_LONG).show();
                    analyticsLogger.logCommunicationItem(feedbackTag, "mailto");

                }
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "email_us", result);

            }

        });

        // Cancelling counts as answer 4, which isFeedbackDue treats as not now.
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FeedbackManager.this.recordFeedbackState("email_us", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "email_us", 4);

            }
        });
        dialog.setCanceledOnTouchOutside2(false);

        // Recorded as shown right away, before the user answers, so spacing starts now even if the
        // dialog is left open.
        recordFeedbackShown("email_us");

    }

    /**
     * Same flow as showEmailUsDialog, but accepting opens the group through SocialLinks and logs a
     * communication named after the activity.
     */
    public void showGpJoinDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);
        analyticsLogger.logShown(activity.getClass().getSimpleName().toLowerCase(), "fbk_gp_join");
        String title = activity.getString(QcmStrings_.facebook_group_title);
        String message = activity.getString(QcmStrings_.facebook_group_message);
        String[] buttons = new String[]{activity.getString(QcmStrings_.button_join), activity.getString(QcmStrings_.button_later),activity.getString(QcmStrings_.button_no_thanks)};
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, QcmLayouts.dialog_facebook_group, title, message, buttons, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                FeedbackManager.this.recordFeedbackState("fbk_gp_join", result);
                if(result == -1) {
                    SocialLinks.openFacebookGroup(activity);
                    analyticsLogger.logCommunication(feedbackTag+"_"+activity.getClass().getSimpleName());

                }
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "fbk_gp_join", result);
            }

        });

        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FeedbackManager.this.recordFeedbackState("fbk_gp_join", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "fbk_gp_join", 4);

            }
        });
        dialog.setCanceledOnTouchOutside2(false);

        recordFeedbackShown("fbk_gp_join");

    }

    /**
     * Same flow as showGpJoinDialog, but accepting opens the page through openFacebookPage.
     */
    public void showFbkLikeDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);
        analyticsLogger.logShown(activity.getClass().getSimpleName().toLowerCase(), "fbk_like");
        String title = activity.getString(QcmStrings_.facebook_like_title);
        String message = activity.getString(QcmStrings_.facebook_like_message);
        String[] buttons = new String[]{activity.getString(QcmStrings_.button_like), activity.getString(QcmStrings_.button_later),activity.getString(QcmStrings_.button_no_thanks)};
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, QcmLayouts.dialog_facebook_like, title, message, buttons, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                FeedbackManager.this.recordFeedbackState("fbk_like", result);
                if(result == -1) {
                    FeedbackManager.openFacebookPage(activity);

                }
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "fbk_like", result);

            }

        });

        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FeedbackManager.this.recordFeedbackState("fbk_like", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "fbk_like", 4);
            }
        });
        dialog.setCanceledOnTouchOutside2(false);

        recordFeedbackShown("fbk_like");

    }

    /**
     * Vote dialog; -1 starts the in-app review and turns off the usefulness prompt, -3 shows a
     * toast.
     */
    public AlertDialogFragment2 showGplayVoteDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);
        analyticsLogger.logShown(activity.getClass().getSimpleName().toLowerCase(), "gplay_vote");
        String title = activity.getString(QcmStrings_.rate_app_title);
        String message = activity.getString(QcmStrings_.vote_message);
        String[] buttons;
        buttons = new String[]{activity.getString(QcmStrings_.button_vote), activity.getString(QcmStrings_.button_later), activity.getString(QcmStrings_.button_never)};
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, QcmLayouts.dialog_rate, title, message, buttons, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                FeedbackManager.this.recordFeedbackState("gplay_vote", result);

                // Turning off usefulness eligibility keeps the user who agreed to vote from being
                // asked the usefulness question later.
                if(result == -1) {
                    requestInAppReview(activity);
                    FeedbackManager.this.setEligibleFeedback("usefulness", false);
                    analyticsLogger.logCommunicationItem(feedbackTag, "gplay_vote_"+activity.getClass().getSimpleName().toLowerCase());
                }

                else if(result == -3) {

                    ToastUtils.makeToastFromResource(activity, QcmStrings_.vote_declined_toast, Toast.LENGTH_SHORT).show();
                }
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "gplay_vote", result);

            }

        });

        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FeedbackManager.this.recordFeedbackState("gplay_vote", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "gplay_vote", 4);

            }
        });
        // Unlike the other prompts this one can be dismissed by back or an outside touch, which
        // records 4.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside2(true);
        dialog.setAutoDismiss(true);

        recordFeedbackShown("gplay_vote");

        return dialog;
    }

    /**
     * Shortcut for the main-menu rating dialog with the "mn" tag and no callback.
     */
    public MessageDialog2 showMainRatingDialog(final FragmentActivity activity, boolean rateOrder) {
        return showRatingDialog(activity, null, "mn", rateOrder, null);
    }
    /**
     * Rating dialog shared by menu and feed entry points. rateOrder controls whether answers raise
     * the suggestion counts, and logSuffix builds the tag under which the answer is also stored.
     */
    public MessageDialog2 showRatingDialog(final FragmentActivity activity, String subtitle, String logSuffix, boolean rateOrder, ResultCallback2<Integer> resultCallback) {

        final String eventTag = "gplay_vote_"+logSuffix;

        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);

        analyticsLogger.logShown(activity.getClass().getSimpleName().toLowerCase(), eventTag);
        String title = activity.getString(QcmStrings_.rate_app_title);
        String message = activity.getString(QcmStrings_.rate_app_message);
        String[] buttons;
        buttons = new String[]{activity.getString(QcmStrings_.button_rate), activity.getString(QcmStrings_.button_later), activity.getString(QcmStrings_.button_never)};

        // A non-blank subtitle replaces the title rather than adding to it.
        if(!StringUtils.isBlank(subtitle)) title=subtitle;

        ResultCallback2<Integer> defaultCallback = new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                // On -1, non-television devices show the author dialog with a PendingSetupTask and
                // return early, so none of the states below is written in that branch.
                if(result == -1) {
                    if(!DeviceUtils.isTelevision(activity)) {
                        AlertDialogFragment2 dialogFragment2 = QcmDialogs.showAuthorDialogWithAction(activity, new PendingSetupTask(FeedbackManager.this, activity, subtitle, logSuffix, rateOrder, resultCallback));
                        dialogFragment2.setCancelable(false);
                        dialogFragment2.setCanceledOnTouchOutside2(false);
                        return;

                    } else {
                        // On television both rating types are saved before the review flow starts.
                        saveFeedbackState("gplay_vote", result, rateOrder);
                        saveFeedbackState("gplay_rate_5_stars", result, rateOrder);

                        // Passes false as the settings flag, so a fallback to the store shows no
                        // toast and records no state 5.
                        startReviewFlow(activity, false);

                        analyticsLogger.logCommunicationItem(feedbackTag, eventTag+"_"+activity.getClass().getSimpleName().toLowerCase());

                        if(resultCallback!=null){
                            resultCallback.onComplete(result);
                        }
                    }
                }

                else {
                    // Any answer other than -1 shows the declined toast before the callback.
                    ToastUtils.makeToastFromResource(activity, QcmStrings_.rate_app_declined, Toast.LENGTH_LONG).show();
                    if(resultCallback!=null){
                        resultCallback.onComplete(result);
                    }
                }
                // Reached on television after -1 and for every other answer; the tag state, for
                // example gplay_vote_feed, is what isGplayRate5StarsDue reads back.
                saveFeedbackState(eventTag, result, rateOrder);
                saveFeedbackState("gplay_rate_5_stars", result, rateOrder);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), eventTag, result);
            }
        };

        MessageDialog2 dialog = MessageDialog2.showDialog(activity, QcmLayouts.dialog_rate, title, message, buttons, defaultCallback);

        FeedbackManager feedbackManager = this;
        // A cancel records 4 for both rating types instead of going through the button callback.
        dialog.setCancelListener((d)->{
            feedbackManager.onRatingDialogCancel(rateOrder, analyticsLogger, activity, eventTag, d);
        });

        // Read after the dialog was built, so the value reflects answers stored before this
        // display.
        int feedbackSuggestionCount = getSuggestionCount("gplay_rate_5_stars");

        // The first display (count 0) cannot be dismissed by back or outside touch; from the
        // second on it can.
        dialog.setCancelable(feedbackSuggestionCount>=1);
        dialog.setCanceledOnTouchOutside2(feedbackSuggestionCount>=1);

        recordFeedbackShown("gplay_vote");

        return dialog;
    }

    /**
     * Records 4 for both rating types and logs it under the event tag; the counts rise only when
     * rateOrder is set.
     */
    private void onRatingDialogCancel(boolean rateOrder, AnalyticsLogger analyticsLogger, FragmentActivity activity, String eventTag, DialogInterface d) {
        saveFeedbackState("gplay_vote", 4, rateOrder);
        saveFeedbackState("gplay_rate_5_stars", 4, rateOrder);
        analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), eventTag, 4);
    }

    /**
     * Rating prompt for translated users; on -1 it opens the store page and also records -1 for
     * gplay_vote.
     */
    public AlertDialogFragment2 showTranslationRatingDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);

        // Television gets null for the middle label, so only the rate and never labels are given
        // there.
        String[] buttons = DeviceUtils.isTelevision(activity) ?
                new String[]{activity.getString(QcmStrings_.button_rate), null, activity.getString(QcmStrings_.button_never)}
                : new String[]{activity.getString(QcmStrings_.button_rate), activity.getString(QcmStrings_.button_later), activity.getString(QcmStrings_.button_never)};
        AlertDialogFragment2 dialogFragment2 = DialogUtils.buildMessageDialog(activity, QcmLayouts.dialog_feedback, activity.getString(QcmStrings_.translation_rating_title), activity.getString(QcmStrings_.translation_rating_message), buttons, new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(final AlertDialogFragment2 dialog, int action) {
                // rateOnGooglePlay passes true as the settings flag, so the store visit may record
                // state 5, which the -1 written next then replaces.
                if (action == -1) {
                    rateOnGooglePlay(activity);
                    recordFeedbackState("gplay_vote", action);
                }
                recordFeedbackState("update_translation_rating", action);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_translation_rating", action);
                OnboardingManager.getInstance().start(activity, "home", "rate_us_later", false);


            }

        });
        dialogFragment2.setKeepScreenOn3(true);
        dialogFragment2.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recordFeedbackState("update_translation_rating", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_translation_rating", 4);
            }
        });
        recordFeedbackShown("update_translation_rating");

        return dialogFragment2;
    }

    /**
     * Same flow as showTranslationRatingDialog, stored under update_rating.
     */
    public AlertDialogFragment2 showUpdateRatingDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);

        String[] buttons = DeviceUtils.isTelevision(activity) ?
                new String[]{activity.getString(QcmStrings_.button_rate), null, activity.getString(QcmStrings_.button_never)}
                : new String[]{activity.getString(QcmStrings_.button_rate), activity.getString(QcmStrings_.button_later), activity.getString(QcmStrings_.button_never)};
        AlertDialogFragment2 dialogFragment2 = DialogUtils.buildMessageDialog(activity, QcmLayouts.dialog_feedback, activity.getString(QcmStrings_.update_rating_title), activity.getString(QcmStrings_.update_rating_message), buttons, new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(final AlertDialogFragment2 dialog, int action) {
                if (action == -1) {
                    rateOnGooglePlay(activity);
                    recordFeedbackState("gplay_vote", action);
                }
                recordFeedbackState("update_rating", action);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_rating", action);
                OnboardingManager.getInstance().start(activity, "home", "rate_us_later", false);


            }

        });
        dialogFragment2.setKeepScreenOn3(true);
        dialogFragment2.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recordFeedbackState("update_rating", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_rating", 4);
            }
        });
        recordFeedbackShown("update_rating");

        return dialogFragment2;
    }
    /**
     * Information dialog about translation; every path ends in the update_info onboarding.
     */
    public AlertDialogFragment2 showTranslationInfoDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);

        AlertDialogFragment2 dialogFragment2 = DialogUtils.buildMessageDialog(activity, QcmLayouts.dialog_feedback, activity.getString(QcmStrings_.translation_info_title), activity.getString(QcmStrings_.translation_info_message), new String[]{activity.getString(QcmStrings_.button_read_more), activity.getString(QcmStrings_.button_close)}, new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 dialog, int action) {
                recordFeedbackState("update_translation_info", action);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_translation_info", action);
                // On -1 a Markdown page chosen by the current locale's language code is opened,
                // and the onboarding starts once HomeActivity2 is ready again.
                if (action == -1) {
                    MarkdownActivity.startWithTitle(activity, null,
                            "https://docs.example/documentations/update-info/pro-translation-" + QcmMaker.getInstance().getLocale().getLanguage() + ".md");
                    ActivityLauncher.runWhenActivityReady(QcmMaker.getInstance(), HomeActivity2.class, new Runnable() {
                        @Override
                        public void run() {
                            OnboardingManager.getInstance().start(activity, "home", "update_info", true);
                        }
                    }, ActivityLauncher.RESTART_FLAGS, 0);
                } else {
                    OnboardingManager.getInstance().start(activity, "home", "update_info", true);

                }
            }
        });
        dialogFragment2.clearLinkAction();
        dialogFragment2.setKeepScreenOn3(true);
        dialogFragment2.setCanceledOnTouchOutside2(false);
        dialogFragment2.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recordFeedbackState("update_translation_info", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_translation_info", 4);
                OnboardingManager.getInstance().start(activity, "home", "update_info", true);

            }
        });
        recordFeedbackShown("update_translation_info");

        return dialogFragment2;
    }

    /**
     * Chooses among the access, dual-mode and onboarding dialogs, then applies the same
     * non-cancelable settings to whichever was built.
     */
    public AlertDialogFragment2 showUpdateInfoDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);

        AlertDialogFragment2 dialogFragment2 = null;

        WorkspaceStorage workspace = QcmMaker.getWorkspace();
        boolean accessGranted = workspace.canAccessWorkspace();

        // The access flow is used when the workspace has no access yet and either needs SAF on
        // Android 11 (R) or later or can use the file API.
        if(( (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && workspace.requiresSaf())|| workspace.canUseFileApi() ) && !accessGranted) {
            dialogFragment2 = createFeedbackDialog(activity, "update_info");
        } else if(VersionChecker.getInstance().getVersionCode() < 44 && accessGranted ) {
            dialogFragment2 = createDualModeUpdateDialog(activity, "update_info");
            dialogFragment2.clearLinkAction();
        } else {
            dialogFragment2 = createOnboardingDialog(activity);
        }

        if(dialogFragment2!=null) {
            AlertDialogFragment2 self = dialogFragment2;
            dialogFragment2.setKeepScreenOn3(true);
            dialogFragment2.setCanceledOnTouchOutside2(false);
            dialogFragment2.setCancelable(false);
            dialogFragment2.addShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The message view may not exist for every layout, hence the null check before
                    // shrinking it to 13.5 sp.
                    if(self.getMessageView()!= null) self.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5F);
                }
            });
            dialogFragment2.addCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    recordFeedbackState("update_info", 4);
                    analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "update_info", 4);
                    OnboardingManager.getInstance().start(activity, "home", "update_info", true);

                }
            });
            recordFeedbackShown("update_info");

        } else {
            // When no dialog was built, the prompt is recorded as answered with 5 so
            // isUpdateInfoEligible stops offering it.
            recordFeedbackState("update_info", 5);
        }
        return dialogFragment2;
    }

    /**
     * Yes/no usefulness question; the answer is handled by UsefulnessCallback, the cancel is
     * recorded as 4.
     */
    public void showUsefulnessDialog(final FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);
        analyticsLogger.logShown(activity.getClass().getSimpleName().toLowerCase(), "usefulness");
        String title = activity.getString(QcmStrings_.usefulness_title);
        String message = activity.getString(QcmStrings_.usefulness_message);
        // null is passed for the middle label, so only yes and no are given.
        String[] buttons = new String[]{activity.getString(QcmStrings_.button_yes), null, activity.getString(QcmStrings_.button_no)};
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, QcmLayouts.dialog_feedback, title, message, buttons, new UsefulnessCallback(this, activity, analyticsLogger));

        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FeedbackManager.this.recordFeedbackState("usefulness", 4);
                analyticsLogger.logConnectedEvent(activity.getClass().getSimpleName().toLowerCase(), "usefulness", 4);
            }
        });
        dialog.setCanceledOnTouchOutside2(false);

        recordFeedbackShown("usefulness");
    }



    /**
     * Improvement request not tied to any stored state: it only logs the answer, and -1 opens a
     * mail client.
     */
    public void showFeedbackPrompt(FragmentActivity activity) {
        final AnalyticsLogger analyticsLogger = AnalyticsLogger.getInstance(activity);

        String title = activity.getString(QcmStrings_.improve_title);
        String message = activity.getString(QcmStrings_.improve_message);
        String[] buttons = new String[]{activity.getString(QcmStrings_.button_write_us), activity.getString(QcmStrings_.button_no_thanks)};
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, QcmLayouts.dialog_improve, title, message, buttons, new ResultCallback2<Integer>() {
            @Override
            public void onComplete(Integer result) {

                analyticsLogger.logEmailForImprovement(feedbackTag, result);
                if (result == -1) {
                    ToastUtils.makeToastFromResource(activity, QcmStrings_.improve_thanks_toast, Toast.LENGTH_LONG).show();
                    rateOnGooglePlayAndMail(activity);
                } else {
                    ToastUtils.makeToast(activity, "\uD83D\uDE05 Oops...", Toast.LENGTH_SHORT).show();
                }
            }

        });
        // Neither back nor an outside touch dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                analyticsLogger.logEmailForImprovement(feedbackTag, 4);
            }
        });
    }

    /**
     * Sends to the default support address with no body.
     */
    public static boolean sendEmail(Context context, String subject) {
        return sendEmailWithBody(context, subject, null);
    }

    public static boolean sendEmailWithBody(Context context, String subject, String body) {
        return sendEmailTo(context, subject, body, null);
    }
    /**
     * Builds a mailto URI with an optional subject and body and starts ACTION_SENDTO; returns
     * false if context is null or starting fails.
     */
    public static boolean sendEmailTo(Context context, String subject, String body, String receiver) {
        if (context == null)
            return false;

        boolean result = true;
        try {
            // A null receiver falls back to the built-in support address, encoded for the URI.
            StringBuilder uriBuilder = new StringBuilder("mailto:").append(receiver!=null ? receiver : Uri.encode("support@mail.example"));
            if (subject != null) {
                // the subject carries the user id, SDK level, workspace flags and monetization code
                String uid = QcmMaker.getBaseIdentifier();
                if(uid == null || uid.length()>16) uid = QcmMaker.resolveUserId();
                uid = StringUtils.isBlank(uid) || uid.equals("unknown") ? "" : "@" + uid;
                uid = uid + ":" + Build.VERSION.SDK_INT;
                // Flag bits: 0x1 single workspace mode, 0x2 storage permission, 0x4 SAF required,
                // 0x8 and 0x10 Play Store installer.
                int u = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE ? 0x1 : 0;
                u |= FileAccess.hasStoragePermission(context) ? 0x2 : 0;
                u |= QcmMaker.getWorkspace().requiresSaf() ? 0x4 : 0;

                u |= QcmMaker.hasPlayStoreInstaller() ? 0x8 : 0;
                u |= QcmMaker.hasPlayStoreInstaller() ? 0x10 : 0;

                // Example: id abc on SDK 33 with single mode, storage permission and Play Store
                // installer gives @abc:33:27, followed by :code when a licence code exists.
                uid = uid + ":" + u;

                String code = AnalyticsLogger.getLicenceCode();
                if(!StringUtils.isBlank(code)) {
                    uid+=":"+code;
                }
                uriBuilder.append("?subject=").append(Uri.encode(subject + uid));

            }

            if(body!=null) {
                uriBuilder.append("&body=").append(Uri.encode(body));
            }
            String uri = uriBuilder.toString();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an activity.
            if(!(context instanceof Activity) ) {
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(emailIntent);

        } catch (Exception e) {
            // Activities get an error dialog naming the receiver; other contexts only get a toast.
            if (context instanceof Activity) {
                DialogUtils.createMessageDialogWithListener((FragmentActivity) context, QcmLayouts.dialog_email_error, context.getString(QcmStrings_.email_error_title), context.getString(QcmStrings_.email_error_message, (receiver!=null ? receiver : "support@mail.example")), null).clearLinkAction()
                        .setJustificationMode(1);
            } else
                ToastUtils.makeToastFromResource(context, QcmStrings_.email_error_toast, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    /**
     * Opens a fixed web page with ACTION_VIEW and confirms with a toast afterwards.
     */
    public static void openFacebookPage(Activity activity) {
        String url = "https://web.facebook.com/ExamplePage/";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
        ToastUtils.makeToastFromResource(activity, QcmStrings_.facebook_page_toast, Toast.LENGTH_LONG).show();

    }

    /**
     * Opens a mail client with the improvement subject; despite its name it does not open the
     * store.
     */
    public static void rateOnGooglePlayAndMail(Activity activity) {
        sendEmailWithBody(activity,activity.getString(QcmStrings_.improve_email_subject,"Beta-0.26.4"), null);
        ToastUtils.makeToastFromResource(activity, QcmStrings_.email_thanks_toast, Toast.LENGTH_LONG).show();

    }

    /**
     * Store visit started from the settings, so the toast and state 5 rules in rateOnStore apply.
     */
    public static boolean rateOnGooglePlay(Activity activity) {
        return rateFromNavigation(activity, true);
    }

    /**
     * Tags the store visit as "nav_gplay_and_rate_us".
     */
    public static boolean rateFromNavigation(Activity activity, boolean launchedFromSettings) {
        return rateOnStore(activity,"nav_gplay_and_rate_us",launchedFromSettings);
    }
    /**
     * Opens the market details page for this package and, if it opened, may record the visit as a
     * completed rating.
     */
    public static boolean rateOnStore(Activity activity, String detailedAction, boolean launchedFromSettings) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market scheme is handled by the store app; if nothing handles it the exception
            // is caught below and false is returned.
            String link = "market://details?id=" + activity.getPackageName();
            intent.setData(Uri.parse(link));
            activity.startActivity(intent);

            FeedbackManager manager = getInstance();

            // State 5 is written only from settings, in a supported locale, with no refused
            // rating, no earlier 5, and for a loyal creator with an active licence who refused
            // usefulness.
            if (QcmMaker.getInstance().isCurrentLocaleSupported() && launchedFromSettings && !manager.hasDeclinedRating() && manager.getFeedbackState("gplay_vote") != 5
                    && manager.isLoyal() && manager.isUsefulnessDeclined()

                    && manager.isCreator() && Monetizer.hasActiveLicence()
                    ) {

                if(detailedAction!=null) {
                    QcmMaker.getUserStorage().logSystemEvent(detailedAction);
                }

                Toast.makeText(activity, QcmStrings_.rate_app_thanks, Toast.LENGTH_LONG).show();
                manager.recordFeedbackState("gplay_vote", 5);
            } else if(launchedFromSettings) {
                Toast.makeText(activity, QcmStrings_.s_thank_you_for_taking_some, Toast.LENGTH_LONG).show();

            }
            // True only means the store activity was started, not that a rating was given.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Instance wrapper that passes the application as the context.
     */
    public final boolean hasFeedbackToShow(String... feedbackTypes) {
        return shouldShowFeedback(application, feedbackTypes);
    }

    /**
     * Answers whether any of the given types could be shown now, using the same checks as
     * requestFeedback but without the onboarding test or any display.
     */
    public static final boolean shouldShowFeedback(Context context, String... feedbackTypes) {

        FeedbackManager manager = FeedbackManager.getInstance();
        // A closed gate answers false before any stored state is read.
        if(!manager.isEnabled()) return false;

        // The default list leaves out email_us and the translation prompts, so those are only
        // considered when named.
        if(feedbackTypes==null|| feedbackTypes.length==0) {
            feedbackTypes = new String[]{
                    "usefulness",
                    "gplay_rate_5_stars",
                    "gplay_vote",
                    "pro_discover",
                    "fbk_like",
                    "fbk_gp_join",
                    "update_info",
                    "update_rating"
            };
        }


        // Nothing counts as showable while the spacing rule in isFeedbackDue is not met.
        if(manager.isFeedbackDue() && feedbackTypes.length>0) {
            List<String> types = Arrays.asList(feedbackTypes);
            if(types.contains("update_info") && manager.isUpdateInfoEligible()) return true;
            if(types.contains("update_rating") && manager.isUpdateRatingEligible()) return true;
            if(types.contains("update_translation_info") && manager.isUpdateTranslationInfoEligible()) return true;
            if(types.contains("update_translation_rating") && manager.isUpdateTranslationRatingEligible()) return true;
            if(types.contains("usefulness") && manager.isUsefulnessEligible()) return true;
            if(types.contains("gplay_rate_5_stars") && manager.isGplayRate5StarsEligible()) return true;
            if(types.contains("gplay_vote") && manager.isGplayVoteEligible()) return true;
            if(types.contains("pro_discover") && manager.isProDiscoverEligible()) return true;
            if(types.contains("fbk_like") && manager.isFbkLikeEligible()) return true;
            if(types.contains("fbk_gp_join") && manager.isGpJoinEligible()) return true;
            if(types.contains("email_us") && manager.isEmailUsEligible(context)) return true;
        }


        return false;
    }

    /**
     * Picks the first eligible type in a fixed priority order and shows it now or after delay
     * milliseconds; returns true if a prompt was scheduled or shown.
     */
    public static final boolean requestFeedback(FragmentActivity activity, int delay, String... feedbackTypes) {
        FeedbackManager manager = FeedbackManager.getInstance();
        if(!manager.isEnabled()) return false;

        // An empty or null type list returns false, unlike shouldShowFeedback, which falls back to
        // a default list.
        if(!manager.canShowFeedback(activity)|| feedbackTypes==null ||  feedbackTypes.length<=0) return false;

        List<String> types = Arrays.asList(feedbackTypes);

        Runnable runnable = null;
        String type = null;
        // Priority runs from update_info through update_rating, translation info and rating,
        // usefulness, 5-star rating, vote, fbk_like, fbk_gp_join to email_us; only the first match
        // is shown.
        if(types.contains("update_info") && manager.isUpdateInfoEligible()) {
            type = "update_info";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showUpdateInfoDialog(activity);
                }
            };
        }
        else if(types.contains("update_rating") && manager.isUpdateRatingEligible()) {
            type = "update_rating";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showUpdateRatingDialog(activity);
                }
            };
        }
        else if(types.contains("update_translation_info") && manager.isUpdateTranslationInfoEligible()) {
            type = "update_translation_info";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showTranslationInfoDialog(activity);
                }
            };
        }
        else if(types.contains("update_translation_rating") && manager.isUpdateTranslationRatingEligible()) {
            type = "update_translation_rating";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showTranslationRatingDialog(activity);
                }
            };
        }
        else if(types.contains("usefulness") && manager.isUsefulnessEligible()) {
            type = "usefulness";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showUsefulnessDialog(activity);
                }
            };
        }

        else if(types.contains("gplay_rate_5_stars") && manager.isGplayRate5StarsEligible()) {
            type = "gplay_rate_5_stars";
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The title shows whole days since install by integer division: 3 days and 5
                    // hours gives 3.
                    manager.showRatingDialog(activity, activity.getString(QcmStrings_.rate_app_days_title, (System.currentTimeMillis()-DataManager.getInstallTime())/1000/60/60/24), "feed", true, new ResultCallback2<Integer>() {
                        @Override
                        public void onComplete(Integer integer) {
                            if(integer != -1) {
                                OnboardingManager.getInstance().start(activity, "home", "rate_us_later", false);
                            }
                        }
                    });
                }
            };
        }



        else if(types.contains("gplay_vote") && manager.isGplayVoteEligible()) {
            type = "gplay_vote";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showGplayVoteDialog(activity);
                }
            };
        }
        else if(types.contains("fbk_like") && manager.isFbkLikeEligible()) {
            type = "fbk_like";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showFbkLikeDialog(activity);
                }
            };
        }
        else if(types.contains("fbk_gp_join") && manager.isGpJoinEligible()) {
            type = "fbk_gp_join";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showGpJoinDialog(activity);
                }
            };
        }
        else if(types.contains("email_us") && manager.isEmailUsEligible(activity)) {
            type = "email_us";
            runnable = new Runnable() {
                @Override
                public void run() {
                    manager.showEmailUsDialog(activity);
                }
            };
        }
        if(runnable!=null) {
            // Zero shows the dialog on the calling thread right away.
            if(delay==0) {
                runnable.run();
            }
            else {
                // Removing everything on mainHandler drops any earlier delayed prompt, so two
                // quick requests never show two dialogs.
                manager.mainHandler.removeCallbacksAndMessages(null);
                // Delays above 1000 ms go through DrawerOrRunTask; shorter ones post the runnable
                // itself.
                manager.mainHandler.postDelayed(delay>1000 ?new DrawerOrRunTask(activity, type, delay, feedbackTypes, runnable)
                        : runnable, delay);
            }

            return true;
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Like recordFeedbackShown, but it leaves the last-feedback type and the ignore-licence flag
     * unchanged.
     */
    public void markFeedbackShown() {

        getPreferences().putLong("time_last_feedback", System.currentTimeMillis());
        getPreferences().putBoolean("should_force_feedback", false);

    }

    /**
     * Stops feedback prompts until the manager is enabled again (setEnabled(true)).
     */
    public void stop() {
        setEnabled(false);
    }

    /**
     * Whether the app may invite to rate it on the store: invitations allowed and Play services
     * present.
     */
    public boolean isRatingAvailable() {
        return isRateInvitationAllowed() && AppLinkUtils.isPlayServicesAvailable(application);
    }

    /**
     * Whether the user went to rate the app: accepted a rating prompt, or opened the store page
     * from the settings (state 5).
     */
    public boolean hasRated() {
        int vote = getFeedbackState("gplay_vote");
        return vote == -1 || vote == 5 || getFeedbackState("gplay_rate_5_stars") == -1;
    }

    /**
     * Whether a feedback prompt is due now (see the scheduling rules of requestFeedback).
     */
    public boolean shouldShowFeedbackFor() {
        return isFeedbackDue();
    }

    /**
     * The user's consent, as the consent service last told it: STATE_PENDING until it was asked,
     * STATE_REQUIRED while the user must still answer.
     */
    public static final int STATE_PENDING = com.google.android.ump.ConsentInformation.ConsentStatus.UNKNOWN,
            STATE_REQUIRED = com.google.android.ump.ConsentInformation.ConsentStatus.REQUIRED;

    /**
     * Reads the status currently held by the UMP ConsentInformation for this application; compare
     * it with the two constants above.
     */
    public int getState() {
        return com.google.android.ump.UserMessagingPlatform.getConsentInformation(application).getConsentStatus();
    }

    /**
     * Asks the consent service for the user's consent again, from the screen in front.
     */
    public promise.Promise fetchState() {
        return new app.io2.ProcessPromise(com.solrozo.qcm.monetizations.core.RewardManager.getInstance().requestConsentInfo(QcmMaker.getInstance().getCurrentActivity()));
    }
}
