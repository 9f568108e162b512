/*
 * Hooks into the exercise activity's retake dialog when the event bus reports
 * "test_retake_handler_shown". When locked, it badges the partial-retake options with their points
 * cost and gates partial retakes behind points. A handler on the dialog may show a confirmation
 * before spending points through the score tracker. While the dialog is showing, monetisation and
 * trial listeners are registered so that licence changes close it. On attach it also reads a tag
 * from the launching intent and may show a forced-reset dialog that opens billing, resumes play or
 * finishes the activity.
 */
package app.editor;

import badges.BadgeDrawable;
import badges.BadgeAttacher;
import badge.BadgeShape;

import app.menu.MenuAdapter;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;

import app.io2.PromiseFactory;
import app.io2.ParcelableValueHolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.TrialInfo;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;

import res.ColorResources;
import res.DrawableResources;
import res.IdResources;
import app.resources3.StringResources;

import app.dialogs2.BaseRetakeDialog;

import premium.dialogs.PremiumDialogs;

import utils.StringUtils;

import events.EventBus;
import toolkit.EventData;

/**
 * The host is cast to ExerciseActivity when attaching and when building badge colours, so it must
 * be that activity. onPrepareMenu and onProgressChanged do nothing here.
 */
public class RetakeMenu extends ScreenHost.HostedPage implements EventBus.EventListener, EditorActivity.MenuContributor {

    /**
     * Intent extra key whose string value becomes the flag tag of the forced-reset dialog.
     */
    public static String RESETTING_TAG = "tag_premium_setting_resetting";

    public RetakeMenu(ScreenHost host) {
        super(host);
    }

    @Override
    public void onProgressChanged(double totalSeconds, double remainingSeconds, int questionRemaining) {

    }

    @Override
    public void onPrepareMenu(Menu menu) {

    }

    private double currentMaxScore() {
        // The user's current points total. It serves as the maximum in the retake message and in
        // the unlock dialog.
        return PremiumAccessManager.getInstance().getPoints();
    }

    private void setupRetakeMenu(BaseRetakeDialog retakeDialog) {
        FragmentActivity activity = getHost();

        // Gating applies only when locked without the retake unlock. The cost is read only in
        // points mode and stays 0 otherwise.
        if(isLocked() && !isUnlockedSetting("smart_test_retake_handler")) {
            boolean premium = Monetizer.isPointsEnabled();
            double value = 0d;

            if(premium) {
                value = readDouble("smart_test_retake_handler", ParcelableValueHolder.EMPTY);
            }

            final double finalValue = value;

            retakeDialog.addItemSelectedListener(new MenuAdapter.MenuItemFilter() {
                // Badge at the top-end corner at 0.7 scale. Its colours are read once, when the
                // filter is created.
                final BadgeShape badge = BadgeShape.of(0.7f, Gravity.TOP|Gravity.END);
                final BadgeDrawable.Spec badgeColors = new BadgeDrawable.Spec(badge,
                        ((ExerciseActivity)getHost()).getResources().getColor(ColorResources.badge_background),
                        ((ExerciseActivity)getHost()).getResources().getColor(ColorResources.badge_foreground));
                @Override
                public void onBindItem(MenuAdapter.MenuState menuState, MenuItem menuItem, int position) {
                    // Only the failed-only and succeeded-only options get a badge; retake_all
                    // stays plain.
                    if(menuItem.getItemId() == IdResources.retake_failed || menuItem.getItemId() == IdResources.retake_succeeded) {
                        ImageView iconView = menuState.getIconView();
                        if(premium) {
                            // The cast truncates the cost, so 2.9 shows as 2.
                            BadgeAttacher.attach(iconView, badgeColors).setCount((int) finalValue);
                        } else {
                            BadgeAttacher.attach(iconView, badgeColors).setText("X");
                        }
                    }
                }
            });

            retakeDialog.addRetakeHandler((retakeMode, promiseFactory) -> confirmPartialRetake(premium, finalValue, activity, retakeDialog, retakeMode, promiseFactory));
        }

        // Added for every retake dialog, locked or not, because it also resets the button label
        // when retake_all is chosen.
        retakeDialog.addItemClickListenerAt((view, menuItem, i) -> onRetakeItemClicked(retakeDialog, activity, view, menuItem, i), 0);

        TrialManager trialManager = Monetizer.getBillingState();
        Monetizer.EventListener eventListener = (i, event) -> dismissRetakeMenu(retakeDialog, i, event);
        TrialManager.InfoListener infoListener = info -> refreshRetakeMenu(retakeDialog, info);

        // If the dialog is already showing, its show callback has passed, so the listeners are
        // added now. The show and dismiss callbacks add and remove them on later cycles.
        if (retakeDialog.isDialogShowing()) {
            Monetizer.addEventListener(eventListener);
            if (null != trialManager)
                trialManager.addListener(infoListener);
        }
        retakeDialog.addOnShowListener(dialogInterface -> onRetakeDialogShown(eventListener, trialManager, infoListener, dialogInterface));
        retakeDialog.addOnDismissListener(dialogInterface -> onRetakeDialogDismissed(eventListener, trialManager, infoListener, dialogInterface));
    }

    /**
     * The updated score is ignored; the toast shows the spent cost, truncated to int.
     */
    private static void showRetakeToast(FragmentActivity premiumActivity, double finalValue, Double updated) {
        Toast.makeText(premiumActivity, premiumActivity.getString(StringResources.comment_retake_block, (int) finalValue), Toast.LENGTH_SHORT).show();
    }

    private void startRetake(double finalValue, FragmentActivity premiumActivity) {
        // Spends the cost under the retake setting key, and the toast appears only after the
        // record succeeds.
        getScoreTracker().recordScore(finalValue, false, "smart_test_retake_handler")
                .onSuccess(updated -> showRetakeToast(premiumActivity, finalValue, (Double) updated));
    }

    private static void finishAfterPurchase(Runnable starter, BaseRetakeDialog retakeDialog, Boolean purchased) {
        starter.run();
        retakeDialog.dismiss();
    }

    /**
     * Any choice other than positive reopens the retake dialog, which was dismissed when the
     * confirmation appeared. Positive runs the interstitial handler and then the promise, and
     * finishAfterPurchase runs for any success value.
     */
    private static void onRetakeChoice(PromiseFactory promiseFactory, Runnable starter, BaseRetakeDialog retakeDialog, Integer choice) {
        if(choice == DialogInterface.BUTTON_POSITIVE) {
            Monetizer.getInterstitialTestHandler().handle("test_reset");
            promiseFactory.create().onSuccess(purchased -> finishAfterPurchase(starter, retakeDialog, (Boolean) purchased));
        } else {
            retakeDialog.showDialog();
        }
    }

    /**
     * Returns true only when the confirmation dialog takes over, which defers the retake. It
     * returns false without spending for a null mode, ALL, non-points mode or a cost of 0 or less.
     * Otherwise, when no prompt is due or no dialog is returned, it spends the points at once and
     * returns false. The rewarded-ad handler runs first on every call.
     */
    private boolean confirmPartialRetake(boolean premium, double finalValue, FragmentActivity premiumActivity, BaseRetakeDialog retakeDialog, BaseRetakeDialog.RetakeMode retakeMode, PromiseFactory promiseFactory) {
        Monetizer.getRewardedAdHandler().handle("test_reset");
        if(retakeMode == null || retakeMode == BaseRetakeDialog.RetakeMode.ALL || !premium)
            return false;

        if(finalValue <= 0)
            return false;

        Runnable starter = () -> startRetake(finalValue, premiumActivity);
        if(shouldPrompt(finalValue)) {
            int messageId = (retakeMode == BaseRetakeDialog.RetakeMode.FAILURE_ONLY) ? StringResources.retakeFailedQuestions : StringResources.retakeSucceededQuestions;
            String x = premiumActivity.getString(messageId);
            // With a cost of 3 and 10 points, the last part shows (int)(10 - 3) = 7.
            String message = premiumActivity.getString(StringResources.retake_block, x, (int)finalValue) + " " + premiumActivity.getString(StringResources.Premium)+"<br/><br/>"+
                    premiumActivity.getString(StringResources.comment_retake_premium, (int)(this.currentMaxScore()-finalValue));

            // The flag store resets daily under a fixed key, and only the positive button is tied
            // to the checkbox.
            AlertDialogFragment2 confirmBox = DialogUtils.showCheckableDialogWithStore(false, DialogUtils.createDefaultDailyFlagStore(), "test_partial_retake_premium_v2", new int[]{DialogInterface.BUTTON_POSITIVE},
                    premiumActivity, DrawableResources.premium_badge,
                    premiumActivity.getString(StringResources.title_retake_block, (int)finalValue),
                    message,
                    premiumActivity.getString(StringResources.ignore_retake_block),
                    new String[]{premiumActivity.getString(StringResources.cancel), premiumActivity.getString(StringResources.close)}, finalDisplayResult -> onRetakeChoice(promiseFactory, starter, retakeDialog, finalDisplayResult));
            if(null != confirmBox) {
                // The retake dialog is dismissed while the confirmation is up, and onRetakeChoice
                // shows it again for a non-positive choice.
                confirmBox.makeNonCancelable();
                confirmBox.clearLinkAction();
                retakeDialog.dismiss();
                return true;
            }
        }

        Monetizer.getInterstitialTestHandler().handle("test_reset");
        starter.run();
        return false;
    }

    /**
     * Relabels the retake button for the chosen option. For failed or succeeded while locked, and
     * when not clicked from the blocked view, the unlock dialog opens and it returns true if
     * points mode is off or no prompt is due. Otherwise the button shows the cost, for example "(3
     * pts)" appended. In all other cases it returns false.
     */
    private boolean onRetakeItemClicked(BaseRetakeDialog retakeDialog, FragmentActivity premiumActivity, View dlg, MenuItem item, int i) {
        Button positiveButton = (Button) retakeDialog.findViewInDialog(IdResources.retake_button);
        if(item.getItemId() == IdResources.retake_failed || item.getItemId() == IdResources.retake_succeeded) {
            if(isLocked() && !isUnlockedSetting("smart_test_retake_handler") && dlg.getId() != IdResources.blocked) {
                ParcelableValueHolder valueHolder = ParcelableValueHolder.EMPTY;
                final double value = readDouble("smart_test_retake_handler", valueHolder);
                boolean skipDialog = !Monetizer.isPointsEnabled() || !shouldPrompt(value);
                if(skipDialog) {
                    PremiumDialogs.createUnlockDialog(premiumActivity, "smart_test_retake_handler", valueHolder, (int)value, (int) currentMaxScore());
                    return true;
                } else {
                    if(null != positiveButton) {
                        positiveButton.setText(premiumActivity.getString(StringResources.resetChoices)+" (" + ((int) value) +" pts)");
                    }
                }
            }
        } else if(item.getItemId() == IdResources.retake_all) {
            if(null != positiveButton){
                positiveButton.setText(premiumActivity.getString(StringResources.resetChoices));
            }
        }
        return false;
    }

    @Override
    public boolean onEvent(String event, EventData q) {
        switch (event) {
            case "test_retake_handler_shown":
                // The event data carries the retake dialog in variable slot 3. Other events are
                // ignored, and the method always returns false.
                this.setupRetakeMenu((BaseRetakeDialog) q.getVariable(3));
                break;
        }
        return false;
    }

    private static void dismissRetakeMenu(BaseRetakeDialog retakeDialog, int i, EventData event) {
        retakeDialog.cancelDialog();
    }

    private static void refreshRetakeMenu(BaseRetakeDialog retakeDialog, TrialInfo info) {
        // A null info, or a trial that started or was recovered, cancels the dialog.
        if(null == info || info.getSource() == TrialInfo.Source.STARTED || info.getSource() == TrialInfo.Source.RECOVERED){
            retakeDialog.cancelDialog();
        }
    }

    private static void onRetakeDialogShown(Monetizer.EventListener eventListener, TrialManager trialInfo, TrialManager.InfoListener infoListener, DialogInterface dialogInterface) {
        Monetizer.addEventListener(eventListener);
        if (null != trialInfo)
            trialInfo.addListener(infoListener);
    }

    private static void onRetakeDialogDismissed(Monetizer.EventListener eventListener, TrialManager trialInfo, TrialManager.InfoListener infoListener, DialogInterface dialogInterface) {
        Monetizer.removeEventListener(eventListener);
        if (null != trialInfo)
            trialInfo.removeListener(infoListener);
    }

    /**
     * Registers for the retake event first, so the retake hook works even without the intent tag.
     * The forced-reset dialog is shown only when the launching intent carries a non-blank tag.
     */
    void registerRetakeHandler(ExerciseActivity activity) {
        EventBus.getInstance().register(this, "test_retake_handler_shown");

        Intent intent = activity.getIntent();
        if(null == intent)
            return;

        String tag = intent.getStringExtra(RESETTING_TAG);
        if(StringUtils.isBlank(tag))
            return;

        // The negative button is the one tied to the checkbox toggle. The link action cancels the
        // dialog, which triggers onForcedResetCancelled.
        CheckBoxDialog codeUnlock = DialogUtils.showCheckableDialogFor(false, tag, new int[]{DialogInterface.BUTTON_NEGATIVE},
                    activity, DrawableResources.premium_badge,
                    activity.getString(StringResources.premium_player_locking_title),
                    activity.getString(StringResources.premium_player_locking_message),
                    activity.getString(StringResources.do_not_show_again),
                    new String[]{activity.getString(StringResources.premiumPantry), activity.getString(StringResources.cancel)},
                    displayResult -> handleForcedReset(activity, displayResult));

        if(null != codeUnlock)
            codeUnlock.configureToggles(activity.getString(StringResources.enableDisablePremiumLockMessage), DialogInterface.BUTTON_NEGATIVE)
                    .setForceStackButtons(true)
                    .setCanceledOnTouchOutside2(false)
                    .setLinkAction(AlertDialogFragment2.LinkAction.CANCEL)
                    .addCancelListener(dialogInterface -> onForcedResetCancelled(activity, dialogInterface));

    }

    // The dialog result is a bit set: 1 opens the billing products, 2 keeps playing.
    private static void handleForcedReset(ExerciseActivity activity, Integer displayResult) {
        if((displayResult & 1) == 1) {
            Monetizer.openBillingProducts(activity);
            activity.finish();
        } else if((displayResult & 2) == 2) {
            activity.resume();
            Toast.makeText(activity, activity.getString(StringResources.keepResigning), Toast.LENGTH_SHORT).show();
            ToastUtils.makeToastFromResource(activity, StringResources.premium_player_locking_accepted, Toast.LENGTH_SHORT).show();
        }
        // The raw result is part of the event name, so a result of 2 logs
        // "player_settings_force_reset_2".
        QcmMaker.getUserStorage().logSimpleEvent("player_settings_force_reset_" + displayResult);
    }

    private static void onForcedResetCancelled(ExerciseActivity activity, DialogInterface dialogInterface) {
        // A cancel logs the fixed suffix 5 and always finishes the activity.
        QcmMaker.getUserStorage().logSimpleEvent("player_settings_force_reset_5");
        activity.finish();
    }

    void unregisterRetakeHandler(ExerciseActivity activity) {
        // Removes this listener from every event it registered for on the bus.
        EventBus.getInstance().unregister(this);
    }

    @Override
    void onAttachHost(Activity host) {
        this.registerRetakeHandler((ExerciseActivity) host);
    }

    @Override
    void onDetachHost(Activity host) {
        this.unregisterRetakeHandler((ExerciseActivity) host);
    }
}
