/*
 * Activity lifecycle hook that shows the rate-app invitation once the user reaches a suitable
 * screen after a qualifying event. RateAppEventHandler registers it. On resume, an
 * ExerciseActivity simply removes it. On an active FragmentActivity that is not a DialogActivity,
 * once the experimentation time is used, it tears down the handler's listeners and posts
 * showRateDialog 500 ms later. showRateDialog builds default texts from the trigger and lets the
 * remote configuration supply the title, message and button label.
 */
package app.feedback;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import callbacks.ActivityLifecycleAdapter;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.quasatro.core.engines.QRunner;

import java.util.Locale;

import utils.StringUtils;
import events.EventBus;
import utils.ActivityChecks;

class RateAppLifecycleCallbacks implements ActivityLifecycleAdapter {
    final RateAppEventHandler rateEventHandler;

    RateAppLifecycleCallbacks(RateAppEventHandler rateEventHandler) {
        this.rateEventHandler = rateEventHandler;
    }

    /**
     * Builds and shows the invitation for the current trigger. It returns early when there is no
     * trigger or when the previous dialog is still showing.
     */
    private void showRateDialog(Activity a) {
        if (rateEventHandler.rateTrigger == null) {
            return;
        }
        if (rateEventHandler.rateDialog != null && rateEventHandler.rateDialog.isDialogShowing()) {
            return;
        }

        String title = null;
        String message = null;
        // Default texts per trigger; the import and good-score cases stay null when their source
        // data has been cleared.
        switch (rateEventHandler.rateTrigger) {
            case "play_qxt_import":
                if (rateEventHandler.lastImportResult != null) {
                    title = a.getString(StringResources.importCompletedTitle);
                    // The imported count is wrapped in a font tag so it appears coloured in the
                    // HTML message.
                    message = a.getString(StringResources.importCompletedMessage, "<font color='#48a459'>" + rateEventHandler.lastImportResult.contentLength() + "</font>");
                }
                break;
            case "complete_good_score":
                if (rateEventHandler.lastCopySheet != null) {
                    // The ratio becomes a truncated percentage; for example, 0.876 becomes 87.
                    int score = (int) (rateEventHandler.lastCopySheet.getScore().successRatio() * 100D);
                    title = a.getString(StringResources.goodScoreTitle);
                    message = a.getString(StringResources.goodScoreMessage, "" + score);
                }
                break;
            case "complete_perfect_score":
                title = a.getString(StringResources.perfectScoreTitle);
                message = a.getString(StringResources.perfectScoreMessage);
                break;
        }
        // The generic rate request is appended after a blank line, and only when a
        // trigger-specific message exists.
        if (message != null) {
            message += "\n\n";
            message += a.getString(StringResources.rateAppRequestMessage);
        }

        Locale locale = QcmMaker.getInstance().getLocale();
        RemoteConfiguration.Communication communication = rateEventHandler.feedbackManager.getRemoteConfig().getCommunication();
        // The locally built texts are passed in as the defaults for the remote, localized title
        // and message of this trigger.
        String ratingTitle = communication.getRateAppInvitationTitle(rateEventHandler.rateTrigger, locale, title);
        String ratingMessage = communication.getRateAppInvitationMessage(rateEventHandler.rateTrigger, locale, message);

        rateEventHandler.rateDialog = rateEventHandler.feedbackManager.showGplayVoteDialog((FragmentActivity) a)
                .setIconResource(LayoutIds.rateAppIcon)
                .setPositiveButtonText(communication.getRateAppInvitationActionLabel(rateEventHandler.rateTrigger, locale, a.getString(StringResources.rateAppActionLabel)))
                .setNeutralButtonText(null);

        // The flash_rate_app feedback is marked ineligible as soon as the dialog is created.
        rateEventHandler.feedbackManager.setEligibleFeedback("flash_rate_app", false);

        // Title and message are set only when non-empty, so an empty value leaves the texts that
        // showGplayVoteDialog set.
        if (!StringUtils.isEmpty(ratingTitle)) {
            rateEventHandler.rateDialog.setTitle(ratingTitle);
        }
        if (!StringUtils.isEmpty(ratingMessage)) {
            // Newlines become <br/> because the message is treated as HTML. The link action is
            // cleared whenever a message is set.
            rateEventHandler.rateDialog.setMessage(ratingMessage.replaceAll("\n", "<br/>"));
            rateEventHandler.rateDialog.clearLinkAction();
        }
        // The event is logged with the activity's lower-cased simple name as the screen.
        AnalyticsLogger.getInstance(a).logShown(a.getClass().getSimpleName().toLowerCase(), "flash_rate_app");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        // Reaching an exercise screen disarms the invitation without showing it, for example when
        // the user starts another test.
        if (activity instanceof ExerciseActivity) {

            rateEventHandler.application.unregisterActivityLifecycleCallbacks(this);
        } else if (!(activity instanceof DialogActivity)
                && ActivityChecks.isActive(activity)
                && rateEventHandler.feedbackManager.hasUsedExperimentationTime()) {

            // Unregistering first means the dialog is scheduled once. Pending posts are cleared,
            // and the handler stops listening to the bus and to QRunner before the delayed show.
            rateEventHandler.application.unregisterActivityLifecycleCallbacks(this);
            rateEventHandler.mainHandler.removeCallbacksAndMessages(null);
            if (rateEventHandler.chainedListener != null)
                EventBus.getInstance().unregister(rateEventHandler.chainedListener);
            QRunner.getInstance().unregisterStateListener(rateEventHandler.stateListener);
            rateEventHandler.mainHandler.postDelayed(() -> showRateDialog(activity), 500L);
        }
    }
}
