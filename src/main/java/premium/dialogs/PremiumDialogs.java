/*
 * Builds the app's monetization dialogs and the flows behind their buttons: premium-required and
 * feature-unlock prompts, unlock options for the editor, the ads-plan upsell, trial request and
 * restore screens, premium-points and temporary-licence dialogs, product lists and licence expiry
 * notices. Public entry points pick a dialog from Monetizer flags such as premium points enabled,
 * store available and ads plan available. They compose an HTML message from string resources and
 * attach listeners that open billing screens, start purchases or run promise-based requests.
 * Buttons are addressed by the DialogInterface constants, and several dialogs disable a button
 * when shown until an asynchronous load (a rewarded ad or a product price) fills it in. The class
 * has no fields; shared state lives in Monetizer, TrialManager, QcmMaker and the other singletons
 * it calls.
 */
package premium.dialogs;

import device.DeviceChecks;

import promise.Promise;
import callbacks.ResultCallback2;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;

import app.dialogs2.MessageDialog2;
import app.dialogs2.QcmDialogs;
import app.dialogs2.QcmImportDialog;

import app.io2.AppUtils;
import app.io2.DecodingPromise;
import app.io2.FileAccess;
import app.io2.DeferredPromise;
import app.io2.ParcelableValueHolder;
import app.io2.PromiseFactory2;
import app.io2.PromiseUtils;
import toolkit.TextStyleUtils;
import app.io2.Triplet;
import app.io2.UriUtils;
import app.io2.WaitingPromise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.EditorHost;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.Licence;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.RewardManager;
import com.solrozo.qcm.monetizations.core.SkuItem;
import com.solrozo.qcm.monetizations.core.SkuProduct;
import com.solrozo.qcm.monetizations.core.TrialInfo;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.utils.FeatureAnalyzer;
import com.solrozo.qcm.utils.QcmCertificateChecks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;

import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import utils.Haptics;
import utils.StringUtils;

import toolkit.ActivityWatcher;
import uitools.FunctionRegistry;
import links.LinkDialog;
import uitools.PurchaseCallbacks;

import com.google.android.ump.ConsentInformation;

import data.DataManager;

import billing.SkuResolver;

import editor.PointsPanel;

import com.google.firebase.FirebaseApp;

import app.progress.DialogProgressHandle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class PremiumDialogs {
    /**
     * Returns the reward configuration held by the monetization configuration, passing it a
     * default built here with interstitial-ad rewards turned off and a 60000 ms (one minute)
     * interstitial suggestion interval; onAdsSuccess applies the result to Monetizer after each
     * completed rewarded-ad flow.
     */
    public static Monetizer.RewardConfiguration getRewardConfiguration() {
        return QcmMaker.getInstance()
                .getMonetizationConfiguration()
                .getProductRewardConfiguration(new Monetizer.RewardConfiguration.RewardConfigurationBuilder()
                        .setRewardForInterstitialAdsSupported(false)
                        .setInterstitialAdSuggestionIntervalMillisec(60000L)
                        .build());
    }

    /**
     * Outcomes handed to the ResultCallback2 listeners of the trial flows: the trial request
     * reports CANCELED, FAILED (retry declined) or INITIALIZED (trial-ended dialog confirmed), and
     * onRestoreChoice maps the restored-trial buttons onto the RESTORED values.
     */
    enum PurchaseResult {
        CANCELED, INITIALIZED, FAILED, RESTORED_TO_LIMITED, RESTORED_TO_CONTINUE, RESTORED_TO_CONTINUE_WITH_ADS, RESTORED_TO_SWITCH_TO_PREMIUM
    }

    /**
     * Where caller-supplied text goes relative to a dialog's built-in message: BEFORE prefixes it,
     * AFTER appends it and IN replaces the message; the builders treat null as AFTER.
     */
    public enum Placement {BEFORE, AFTER, IN}

    /**
     * Caller hook for button clicks on the unlock and points dialogs; which is a DialogInterface
     * button constant, or 5 when the dialog was cancelled without a button. In
     * createUnlockOptionsDialog a true return skips the built-in positive-button action.
     */
    public interface DialogClickListener {
        boolean onClick(AlertDialogFragment2 dialog, int which);
    }

    private static void dismissDialog(AlertDialogFragment2 dialogFragment, FragmentActivity activity) {
        dialogFragment.showDialog(activity);
    }

    /**
     * Shows the feature dialog again on the activity; handlePremiumConfirm hands it to the offline
     * author dialog as that dialog's action.
     */
    private static void reshowDialog(AlertDialogFragment2 dialogFragment, FragmentActivity activity) {
        dialogFragment.showDialog(activity);
    }

    /**
     * Dismiss-listener form of reshowDialog: the DialogInterface argument is ignored, and
     * handleUnlockChoice uses it to bring the ads-based dialog back after the offline-mode dialog
     * closes.
     */
    private static void reshowDialogOnDismiss(AlertDialogFragment2 dialogFragment, FragmentActivity activity, DialogInterface di) {
        dialogFragment.showDialog(activity);
    }

    /**
     * Failure of the consent form opened from the trial info dialog; the error is dropped and only
     * a short action-failed toast is shown.
     */
    private static void onAdsError(FragmentActivity activity, Throwable e) {
        ToastUtils.makeToastFromResource(activity, StringResources.action_failed, Toast.LENGTH_SHORT).show();
    }

    private static void showConsentError(FragmentActivity activity, Throwable e) {
        ToastUtils.makeToastFromResource(activity, StringResources.action_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Click handler of the reward dialog's only button: shows a long toast made of a fixed leading
     * symbol, the enjoy text and an ellipsis.
     */
    private static void onSuccessfulPurchase(FragmentActivity activity, AlertDialogFragment2 force, int which) {
        ToastUtils.makeToast(activity, "\uD83D\uDE0E " + activity.getString(StringResources.enjoy) + "...", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs from onFinally of Monetizer.requestRewardedAd, so it sees success, failure and
     * cancellation alike and must release the progress dialog on each path. A completed flow
     * applies the reward configuration, logs the ads count, notifies the user and reports to the
     * caller through cc; any other state goes straight to the caller.
     */
    private static void onAdsSuccess(FragmentActivity activity, ResultCallback2 callback, ProgressDialogFragment dialog, Promise.PromiseResult result) {
        // 255: the rewarded ad flow completed
        if (result.getState() == 255) {
            // Wraps the caller's callback so the premium-points onboarding starts before the
            // caller hears the result; both completion paths below go through it.
            ResultCallback2 cc = r -> onRewardDialogClosed(activity, callback, (Promise.PromiseResult) r);
            Monetizer.applyRewardConfig(getRewardConfiguration());
            int displayedAdsRequired;
            // The result is the number of ads displayed, delivered as a Double; a null result
            // counts as zero ads, e.g. 3.0 becomes 3 and null becomes 0.
            if (result.getResult() == null) {
                displayedAdsRequired = 0;
            } else {
                // Any non-null result that is not a Double throws ClassCastException here.
                displayedAdsRequired = ((Double) result.getResult()).intValue();
            }
            QcmMaker.getUserStorage().logAdsPlanState(displayedAdsRequired, activity);
            // More than two ads earns an explanatory dialog: with 3 the count, a red tip label and
            // the tip text are shown, while with 1 or 2 the caller is completed at once in the
            // else branch.
            if (displayedAdsRequired > 2) {
                String msg = activity.getString(StringResources.ads_watched_count, Integer.valueOf(displayedAdsRequired)) + "<br/><br/>";
                msg += "<font color='red'>" + activity.getString(StringResources.tip) + " : </font>";
                msg += activity.getString(StringResources.ads_watch_tip);
                // The caller is not completed when this dialog is built; its dismiss listener runs
                // cc, so the result reaches the caller only after the user closes the reward
                // dialog.
                DialogUtils.buildMessageDialog(activity,
                                LayoutIds.ic_gift,
                                activity.getString(StringResources.reward_received_title),
                                msg,
                                new String[]{activity.getString(StringResources.got_it)},
                                (dialog1, which) -> onSuccessfulPurchase(activity, dialog1, which))
                        .clearLinkAction()
                        .setCanceledOnTouchOutside(false)
                        .setForceStackButtons(true)
                        .setDismissListener(d -> onAdsDialogDismiss(cc, result, d));
            } else {
                cc.onComplete(result);
            }
            // The points toast and a 45 ms vibration follow in both branches, whether or not the
            // reward dialog is still open.
            ToastUtils.makeToast(activity, activity.getString(StringResources.points_credited), Toast.LENGTH_LONG).show();
            Haptics.vibrate(activity, 45L);
        } else if (callback != null) {
            callback.onComplete(result);
        }

        // The progress dialog was made non-cancelable in requestRewardedPoints, so this is where
        // it gets closed; the showing check skips a dialog that is already gone.
        if (dialog.isDialogShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Dismiss-listener adapter: the closing dialog is ignored and the stored result is passed to
     * cc, which starts the onboarding and then notifies the caller.
     */
    private static void onAdsDialogDismiss(ResultCallback2 cc, Promise.PromiseResult result, DialogInterface d) {
        cc.onComplete(result);
    }

    /**
     * Starts the premium points overview onboarding (scope global, last argument false) and only
     * then completes the caller's callback, if one was given.
     */
    private static void onRewardDialogClosed(FragmentActivity activity, ResultCallback2 callback, Promise.PromiseResult result) {
        OnboardingManager.getInstance().start(activity, "global", "premium_points_overview", false);
        if (callback != null) {
            callback.onComplete(result);
        }
    }

    /**
     * Convenience overloads: each fills the next missing argument with null and calls the next
     * longer form, ending in the six-argument version that picks the dialog.
     */
    public static AlertDialogFragment2 showPremiumFeatureDialog(FragmentActivity activity, String featureId) {
        return showPremiumFeatureDialog(activity, featureId, null);
    }

    public static AlertDialogFragment2 showPremiumFeatureDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc) {
        return showPremiumFeatureDialog(activity, featureId, oc, null);
    }

    public static AlertDialogFragment2 showPremiumFeatureDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc, String msg) {
        return showPremiumFeatureDialog(activity, featureId, oc, msg, null);
    }

    public static AlertDialogFragment2 showPremiumFeatureDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc, String msg, Placement placement) {
        return showPremiumFeatureDialog(activity, featureId, oc, msg, placement, null);
    }

    /**
     * Picks one of four dialogs. With premium points on, a feature listed among the
     * configuration's ads-granted names, when that configuration requires internet for them, gets
     * the internet-required dialog; any other feature gets the temporary-licence dialog. Without
     * points, a store and a non-null featureId give the purchasable feature dialog, else the
     * generic premium dialog. For example points on with a null configuration gives
     * createAdsUnlockDialog, and points off with no store gives createPremiumDialog with featureId
     * ignored.
     */
    public static AlertDialogFragment2 showPremiumFeatureDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc, String msg, Placement placement, String extra) {

        if (Monetizer.isPremiumPointsEnabled()) {
            MonetizationConfiguration config = Monetizer.getMonetizationConfiguration();
            boolean isAdsUnlockable = false;
            // A null configuration leaves isAdsUnlockable false, so such features fall through to
            // the temporary-licence dialog.
            if (config != null) {
                isAdsUnlockable = config.shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet()
                        && config.getAdsBasedFreeGrantedFeatureNames().contains(featureId);

            }

            if (isAdsUnlockable)
                return createAdsBasedPremiumDialog(activity, featureId, oc, msg, placement, extra);

            return createAdsUnlockDialog(activity, featureId, oc, msg, placement, extra);
        } else if (Monetizer.isStoreAvailable() && featureId != null) {
            return createFeatureUnlockDialog(activity, featureId, oc, null, msg, placement, extra);
        } else {
            return createPremiumDialog(activity, msg, placement);
        }
    }

    /**
     * Generic premium-required message with a go-premium button that opens the billing products
     * screen and a close button with no action. The caller text is merged into the resource
     * message according to placement, with AFTER used when none is given.
     */
    private static AlertDialogFragment2 createPremiumDialog(FragmentActivity activity, String interpolation, Placement placement) {

        if (placement == null)
            placement = Placement.AFTER;
        String str = activity.getString(StringResources.premium_required_message);

        if (interpolation != null) {

            switch (placement) {

                case BEFORE:
                    // A separator space is added after the caller text unless it already ends with
                    // a br tag or with a backslash followed by s; e.g. Exports are limited. gets a
                    // trailing space before the resource text.
                    if (!(interpolation.endsWith("\\s") || interpolation.endsWith("<br/>")))
                        interpolation += " ";
                    str = interpolation + str;
                    break;
                case AFTER:
                    // AFTER runs the same check on the resource text and appends the space to it,
                    // so the caller text follows the message.
                    if (!(str.endsWith("\\s") || str.endsWith("<br/>")))
                        str += " ";
                    str = str + interpolation;
                    break;
                case IN:
                    // IN discards the resource message completely; only the caller text is shown.
                    str = interpolation;
                    break;
            }
        }

        AlertDialogFragment2 dlg = MessageDialog2.showDialog(activity,
                LayoutIds.ic_premium,
                activity.getString(StringResources.premium_required_title),
                str,
                new String[]{
                        activity.getString(StringResources.go_premium),
                        activity.getString(StringResources.close)
                },
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {
                        // Only the positive button acts; the close button's choice is ignored
                        // here.
                        if (choice.intValue() == DialogInterface.BUTTON_POSITIVE) {
                            Monetizer.openBillingProducts(activity);
                        }
                    }
                });

        // LinkMovementMethod makes the anchors in the HTML message clickable instead of plain
        // text.
        dlg.setLinkMovementMethod(new LinkMovementMethod());
        dlg.setLockOrientation(true);

        return dlg;

    }

    /**
     * The package path is only taken when the activity is an EditorHost; any other activity passes
     * null, which removes the export option in createUnlockOptionsDialog.
     */
    public static AlertDialogFragment2 createUnlockOptionsForEditor(FragmentActivity activity, DialogClickListener clickListener, String msg, boolean finishOnCancel) {
        return createUnlockOptionsForPackage(activity, activity instanceof EditorHost ? ((EditorHost) activity).getPackage() : null, clickListener, msg, finishOnCancel);
    }

    public static AlertDialogFragment2 createUnlockOptionsForPackage(FragmentActivity activity, QPackage qp, DialogClickListener clickListener, String msg, boolean finishOnCancel) {
        // A null package gives a null path; otherwise its URI string is used as the file path.
        return createUnlockOptionsDialog(activity, qp != null ? qp.getUriString() : null, clickListener, msg, finishOnCancel);
    }

    /**
     * Builds the unlock-options dialog: a positive plans or premium button plus up to two more,
     * whose labels and listeners depend on whether a file can be exported and which plans exist.
     * Each extra listener is built for one DialogInterface constant and ignores other clicks, so
     * slots and listeners must be kept in step when the layout changes.
     */
    private static AlertDialogFragment2 createUnlockOptionsDialog(FragmentActivity activity, String filePath, DialogClickListener clickListener, String msg, boolean finishOnCancel) {
        boolean hasFile = false;

        // A file counts only in the DUAL workspace mode; in any other mode the export buttons
        // never appear, whatever filePath holds.
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            hasFile = true;
        }

        // Go premium is shown when a paid plan is the only plan and no ads plan exists; otherwise
        // the button reads see plans.
        int positiveTitle = Monetizer.isPaidPlanOnly() && !Monetizer.isAdsPlanAvailable() ? StringResources.go_premium : StringResources.see_plans;
        boolean canExportFile = hasFile && !TextUtils.isEmpty(filePath);

        // Each Provider takes the button constant its listener must react to, so the same export,
        // ads or standard-version logic can be bound to whichever slot a branch gives it.
        final Provider<Integer, AlertDialogFragment2.ButtonClickListener> exportFreePlanListener = which -> createExportClickListener(filePath, activity, which);
        final Provider<Integer, AlertDialogFragment2.ButtonClickListener> adsFreePlanListener = which -> createAdsClickListener(activity, which);
        final Provider<Integer, AlertDialogFragment2.ButtonClickListener> stdBasedPlanListener = which -> createStdClickListener(activity, filePath, which);


        List<AlertDialogFragment2.ButtonClickListener> clickListeners = new ArrayList<>();
        // Slots in order positive, negative, neutral, as the constants bound below show; a slot is
        // left null when no branch fills it.
        String[] buttons = {activity.getString(positiveTitle), null, null};


        // Layouts chosen below. With an exportable file: ads plan gives continue-with-ads
        // (negative) and export (neutral); store gives export (negative) and standard version
        // (neutral); otherwise only close. Without one: ads plan gives continue-with-ads and
        // close; store gives standard version and close; otherwise close.
        if (canExportFile) {

            if (Monetizer.isAdsPlanAvailable()) {

                // With premium points on, the negative label stays null although the ads listener
                // is still added for that slot.
                if (!Monetizer.isPremiumPointsEnabled())
                    buttons[1] = activity.getString(StringResources.continue_with_ads);
                clickListeners.add(adsFreePlanListener.get(DialogInterface.BUTTON_NEGATIVE));
                buttons[2] = activity.getString(StringResources.export_file);
                // Export is bound to BUTTON_NEUTRAL here, while in the store branch it sits on
                // BUTTON_NEGATIVE; the constant passed decides which click it answers.
                clickListeners.add(exportFreePlanListener.get(DialogInterface.BUTTON_NEUTRAL));

            } else if (Monetizer.isStoreAvailable()) {

                buttons[1] = activity.getString(StringResources.export_file);
                clickListeners.add(exportFreePlanListener.get(DialogInterface.BUTTON_NEGATIVE));

                buttons[2] = activity.getString(StringResources.get_standard_version);
                clickListeners.add(stdBasedPlanListener.get(DialogInterface.BUTTON_NEUTRAL));

            } else {

                // Neither ads plan nor store: the close label fills the negative slot and no extra
                // listener is added.
                buttons[1] = activity.getString(StringResources.close);
            }
        } else {
            if (Monetizer.isAdsPlanAvailable()) {
                // ads based plan is available
                if (!Monetizer.isPremiumPointsEnabled())
                    buttons[1] = activity.getString(StringResources.continue_with_ads);

                clickListeners.add(adsFreePlanListener.get(DialogInterface.BUTTON_NEGATIVE));
                buttons[2] = activity.getString(StringResources.close);

            } else if (Monetizer.isStoreAvailable()) {

                buttons[1] = activity.getString(StringResources.get_standard_version);
                clickListeners.add(stdBasedPlanListener.get(DialogInterface.BUTTON_NEGATIVE));
                buttons[2] = activity.getString(StringResources.close);

            } else {
                buttons[1] = activity.getString(StringResources.close);
            }
        }

        // An empty or null msg adds nothing; otherwise it is followed by two line breaks before
        // the unlock options text.
        String message = TextUtils.isEmpty(msg) ? "" : msg + "<br/><br/>";
        message += activity.getString(StringResources.unlock_options_message);

        // Store availability wins over the paid-plan-only note; with a store, hasFile (true only
        // in DUAL mode) picks the export variant of the standard version text.
        if (Monetizer.isStoreAvailable()) {
            message += "<br/><br/>" + activity.getString(hasFile ? StringResources.standard_version_export_info : StringResources.standard_version_info);
        } else if (Monetizer.isPaidPlanOnly()) {
            message += "<br/><br/>" + activity.getString(StringResources.paid_plan_info);
        }

        // The dialog is built on the FragmentActivity returned by QcmMaker's getActivityOfType,
        // not on the activity argument, while all texts come from the argument.
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog((FragmentActivity) QcmMaker.getInstance().getActivityOfType(FragmentActivity.class),
                LayoutIds.ic_premium,
                activity.getString(StringResources.premium_required_title),
                message,
                buttons,
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        // The caller's listener gets the click first; returning true consumes it.
                        // Otherwise only the positive button acts: it logs unlock_premium_go and
                        // opens the billing products on QcmMaker's current activity.
                        if (clickListener == null || !clickListener.onClick(dialog, which)) {
                            Activity current = QcmMaker.getInstance().getCurrentActivity();

                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                QcmMaker.getUserStorage().logSimpleEvent("unlock_premium_go");
                                Monetizer.openBillingProducts(current);
                            }
                        }
                    }
                });

        // The builder's result is checked for null before any setup, so a null dialog is returned
        // as it is.
        if (dialog != null) {
            // The per-slot listeners run in addition to the main listener above; each filters on
            // its own button constant.
            dialog.addButtonClickListeners(clickListeners);
            dialog.setForceStackButtons(true);
            dialog.setLockOrientation(true);
            dialog.setCancelable(finishOnCancel);
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    QcmMaker.getUserStorage().logSimpleEvent("unlock_premium_cancel");
                }
            });

            // Links in the message go through createLinkHandler, which dismisses this dialog for
            // the plan actions.
            dialog.setLinkClickListener(createLinkHandler(activity, dialog));
        }

        return dialog;
    }

    /**
     * Maps link actions from a dialog message to navigation. free_plan, ads_plan and plans open
     * BillingProductActivity and dismiss the dialog; any other action is treated as a URI and
     * opened with ACTION_VIEW while the dialog stays open.
     */
    public static LinkDialog.LinkClickListener createLinkHandler(Context activity, DialogInterface dialogInterface) {
        return new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkDialog.LinkType type, String action) {
                switch (action) {
                    case "free_plan":
                        // The break sits inside the if: without a store, free_plan falls through
                        // and is handled exactly like ads_plan.
                        if (Monetizer.isStoreAvailable()) {
                            BillingProductActivity.start(activity, -1);
                            QcmMaker.getUserStorage().logSimpleEvent("unlock_premium_free_plan");
                            dialogInterface.dismiss();
                            break;
                        }
                    case "ads_plan":
                        // The start index is -2 when the ads plan is listed second and -1
                        // otherwise; -1 is also what free_plan uses with a store.
                        BillingProductActivity.start(activity, Monetizer.isAdsPlanListedSecond() ? -2 : -1);
                        QcmMaker.getUserStorage().logSimpleEvent("unlock_premium_ads_plan");
                        dialogInterface.dismiss();
                        break;
                    case "plans":
                        BillingProductActivity.start(activity);
                        dialogInterface.dismiss();
                        break;
                    default:
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Any other action is parsed as a URI, e.g. a web address opens in a
                            // viewer app; a failure such as no activity to handle it lands in the
                            // catch below.
                            intent.setData(Uri.parse(action));
                            activity.startActivity(intent);
                            QcmMaker.getUserStorage().logSimpleEvent("unlock_premium_other");
                        } catch (Exception e) {
                            // On failure only a long action-failed toast is shown and nothing is
                            // logged.
                            ToastUtils.makeToastFromResource(activity, StringResources.action_failed, Toast.LENGTH_LONG).show();
                        }

                }
            }

            @Override
            public void onLongClick(String url) {

            }
        };
    }

    /**
     * Binds onStandardPlanClick to one button constant; clicks on other buttons pass through it
     * without effect.
     */
    private static AlertDialogFragment2.ButtonClickListener createStdClickListener(FragmentActivity activity, String filePath, Integer neutralButtonIndex) {
        return (dialog, which) -> onStandardPlanClick(neutralButtonIndex, activity, filePath, dialog, which);
    }

    /**
     * Reacts only to the bound button. The file opens in the editor when this build has the
     * standard signature and the path is scheme-less, a file: URI, or a URI the app holds
     * permission on. Otherwise the standard edition (or its store page) opens.
     */
    private static void onStandardPlanClick(Integer neutralButtonIndex, FragmentActivity activity, String filePath, AlertDialogFragment2 dialog, int which) {
        // The listener sees every button click of the dialog, so it acts only when which equals
        // the constant it was built for.
        if (which == neutralButtonIndex.intValue()) {
            QcmMaker.getUserStorage().logBillingFrom("unlock_premium_get_std", activity);
            // A null path leaves the URI null, which always leads to the store branch below.
            Uri filePurifiedUri = filePath != null ? Uri.parse(filePath) : null;

            if (filePurifiedUri != null && QcmMaker.isStandardSignature() && (filePurifiedUri.getScheme() == null
                    || "file".equals(filePurifiedUri.getScheme())
                    || FileAccess.hasUriPermission(activity, filePurifiedUri))) {
                // Scheme-less and file paths are turned into a URI by DataManager.fileToUri from
                // their path; URIs of other schemes pass unchanged, the permission check above
                // having accepted them.
                if (filePurifiedUri.getScheme() == null || "file".equals(filePurifiedUri.getScheme())) {
                    filePurifiedUri = DataManager.fileToUri(new File(filePurifiedUri.getPath()));
                }

                // Starts the editor in the com.solrozo.qcm.maker package through
                // UriRoutingActivity in a new task, passing the original path string and the
                // resolved path as extras; the result only triggers the please-wait toast of
                // IntentToastCallback.
                QcmMaker.getInstance().newEditorRequest()
                        .setUri(filePurifiedUri)
                        .useDefaultEditor()
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("qcm_file_uri", filePath)
                        .putExtra("file_path", filePurifiedUri.getPath())
                        .setComponent(new ComponentName("com.solrozo.qcm.maker", UriRoutingActivity.class.getCanonicalName()))
                        .launch(activity)
                        .onResult(new IntentToastCallback(activity));

            } else {

                // Any other case, including no path, no standard signature or no permission on the
                // URI, opens the standard app's package or its store page.
                AppLinkUtils.openPackageOrStore(activity, QcmMaker.STANDARD_APP_PACKAGE);
            }
        }
    }

    /**
     * Binds handleAdsExportChoice to one button constant, here the negative slot labelled continue
     * with ads.
     */
    private static AlertDialogFragment2.ButtonClickListener createAdsClickListener(FragmentActivity activity, Integer neutralButtonIndex) {
        return (dialog, which) -> handleAdsExportChoice(neutralButtonIndex, activity, dialog, which);
    }

    /**
     * Binds onExportClick to one button constant; the file path is captured when the dialog is
     * built.
     */
    private static AlertDialogFragment2.ButtonClickListener createExportClickListener(String filePath, FragmentActivity activity, Integer neutralButtonIndex) {
        return (dialog, which) -> onExportClick(neutralButtonIndex, filePath, activity, dialog, which);
    }

    private static void onExportClick(Integer neutralButtonIndex, String filePath, FragmentActivity activity, AlertDialogFragment2 dialog, int which) {
        if (which == neutralButtonIndex.intValue()) {

            QcmMaker.getUserStorage().logSimpleEvent("unlock_premium_export");

            // An empty path falls back to the URI of the editor's open package; outside an
            // EditorHost nothing is exported.
            if (TextUtils.isEmpty(filePath)) {
                if (activity instanceof EditorHost) {
                    filePath = ((EditorHost) activity).getPackage().getUriString();
                } else {
                    filePath = null;
                }
            }
            if (filePath != null) {
                try {
                    // Opens the import dialog for the file; a QException is only printed, so the
                    // click then has no visible effect.
                    QcmImportDialog.newInstanceByName(activity, filePath, false, null);
                } catch (QException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static AlertDialogFragment2 createUpsellDialog(FragmentActivity activity, ResultCallback2 callback, boolean showOtherPlans) {
        // Checks the connection by default.
        return createUpsellDialog(activity, callback, showOtherPlans, true);
    }

    public static AlertDialogFragment2 createUpsellDialog(FragmentActivity activity, ResultCallback2 callback, boolean showOtherPlans, boolean checkConnection) {
        // Offline with checking on, an author dialog with an OK button and the no-connection text
        // is returned in place of the upsell dialog, and the callback is never called.
        if (checkConnection && !DeviceChecks.isNetworkAvailable(activity)) {
            return QcmDialogs.showAuthorDialog(activity)
                    .setPositiveButtonText(activity.getString(StringResources.dialog_ok))
                    .setMessage(activity.getString(StringResources.no_internet_connection) + "\n\n" + activity.getString(StringResources.check_connection_and_retry));
        }

        RewardManager rewardManager = RewardManager.getInstance();
        String intro = activity.getString(StringResources.ads_plan_intro) + " ";
        String msg;
        String planName;
        // The long feature list with the full plan name is shown only when the ads plan is not
        // active and is either disabled or not offered; otherwise the short summary and short plan
        // name are used.
        if (!Monetizer.isAdsPlanActive() && (!Monetizer.isAdsPlanEnabled() || !Monetizer.isAdsPlanOffered())) {
            // Line breaks in the feature list become semicolons so it reads as one sentence, and
            // the last feature is lower-cased to continue it.
            msg = intro + StringUtils.replaceLineBreaks(activity.getString(StringResources.ads_plan_features), "; ")
                    + activity.getString(StringResources.ads_plan_features_last).toLowerCase();
            planName = activity.getString(StringResources.ads_plan_name);
        } else {
            msg = intro + activity.getString(StringResources.ads_plan_summary);
            planName = activity.getString(StringResources.ads_plan_name_short);
        }
        msg += "<br/><br/>";
        msg += activity.getString(StringResources.ads_plan_terms, planName);
        // Without ad consent an orange notice is appended; accepting then opens the consent form
        // before the ad is requested.
        if (!rewardManager.isAdsAllowed()) {
            msg += "<br/><br/>";
            msg += "<font color='#ffa726'>" + activity.getString(StringResources.ads_consent_required_notice) + "</font>";
        }

        // Button slots: accept (positive), other plans (only when showOtherPlans, otherwise null),
        // not now.
        String[] options = {
                activity.getString(StringResources.accept_ads_plan),
                showOtherPlans ? activity.getString(StringResources.see_other_plans) : null,
                activity.getString(StringResources.not_now)
        };
        CheckBoxDialog dialog = CheckBoxDialog.showCheckDialogWithCallback(activity,
                LayoutIds.ic_ads_plan,
                activity.getString(StringResources.ads_plan_title),
                msg,
                activity.getString(StringResources.agree_to_terms),
                options,
                choice -> handleAdsChoice(rewardManager, activity, callback, (Integer) choice));
        // Cancelling counts as hesitation: it logs the hesitate event and shows the canceled
        // toast.
        dialog.setCancelListener(di -> showHesitateNotice(activity, di));
        dialog.clearLinkAction().setIconPadding(1).setForceStackButtons(true);
        // The positive button is rebound in the show listener, when the shown dialog has a button
        // view, so acceptance can be refused until the terms box is checked.
        dialog.setShowListener(di -> bindPositiveButton(dialog, activity, di));
        return dialog;
    }

    /**
     * Replaces the click listener of the positive button view, so the dialog no longer handles
     * that button on its own; onPositiveButtonClick hands the press back only when allowed.
     */
    private static void bindPositiveButton(CheckBoxDialog dialog, FragmentActivity activity, DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onPositiveButtonClick(dialog, activity, view));
    }

    // the positive button only proceeds once the terms checkbox is checked
    private static void onPositiveButtonClick(CheckBoxDialog dialog, FragmentActivity activity, View view) {
        // The checkbox is made focusable so requestFocus below can move focus to it and the error
        // set on it becomes visible.
        dialog.getCheckBox().setFocusable(true);
        dialog.getCheckBox().setFocusableInTouchMode(true);
        if (dialog.getCheckBox().isChecked()) {
            // Hands the press back to the dialog as a positive button press, which runs the choice
            // callback.
            dialog.handleButtonPress(DialogInterface.BUTTON_POSITIVE, true);
        } else {
            dialog.getCheckBox().setError(activity.getString(StringResources.accept_terms_required));
            dialog.getCheckBox().requestFocus();
            // A checked-change listener is installed on each refused press so the error text is
            // cleared as soon as the box is toggled.
            dialog.setCheckedChangeListener((button, checked) -> clearCheckBoxError(dialog, button, checked));
        }
    }

    /**
     * Clears the checkbox error on any toggle, whether the box became checked or unchecked.
     */
    private static void clearCheckBoxError(CheckBoxDialog dialog, CompoundButton button, boolean checked) {
        dialog.getCheckBox().setError(null);
    }

    /**
     * Runs after a successful purchase from the product picker: marks the bought item as selected,
     * then closes the picker if it is still visible; the purchase info is not used.
     */
    private static void dismissAfterSelection(ProductPickerDialog ppd, SkuItem product, BillingManager.PurchaseInfo purchase) {
        ppd.setSelectedItem(product);

        if (ppd.isDialogVisible()) {
            ppd.dismiss();
        }
    }

    /**
     * Starts the purchase screen for the picked item's sku and type; the picker only changes when
     * the returned promise succeeds, so a failed or cancelled purchase leaves it open.
     */
    private static void launchPurchase(FragmentActivity activity, ProductPickerDialog ppd, SkuItem product, int which) {
        PurchaseActivity.startForPromise(activity, product.getSku(), product.getSkuType())
                .onSuccess(result -> dismissAfterSelection(ppd, product, (BillingManager.PurchaseInfo) result));

    }

    /**
     * Positive click opens the full billing product screen; other buttons are ignored.
     */
    private static void openBillingOnConfirm(FragmentActivity activity, AlertDialogFragment2 d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BillingProductActivity.start(activity);
        }
    }

    /**
     * Positive click opens the billing screen on the features sku page; onPurchaseFailed binds it
     * after a single product failed to load.
     */
    private static void openFeaturesOnConfirm(FragmentActivity activity, AlertDialogFragment2 d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BillingProductActivity.startWithSku(activity, "features");
        }
    }

    /**
     * Shows the non-cancelable trial status dialog after a trial request succeeded. isPremium
     * selects the premium-trial-ended texts with a highlighted red plan name, otherwise the
     * restored texts, where repayment above zero shows the days remaining. Choices go through
     * onRestoreChoice, and with rewarded ads enabled reward suggestions are scheduled for three
     * events with 180000 ms (three minutes).
     */
    private static void showTrialRecoveredDialog(FragmentActivity host, int repayment, boolean isPremium, ResultCallback2 listener) {
        // The date shown is the billing state's start time, formatted by the pattern below.
        Date deadline = new Date(Monetizer.getBillingState().getStartTime());
        String trialDate = new SimpleDateFormat("yyy/MM/dd").format(deadline);
        String atitle = host.getString(isPremium ? StringResources.premium_trial_ended_title : StringResources.trial_restored_title);
        // The premium case names the ads plan when rewarded ads are enabled, else the free plan;
        // non-premium with repayment 3 shows the days-remaining text with 3, with 0 the restored
        // text.
        String btls = isPremium
                ? host.getString(StringResources.premium_trial_ended_message, "<font color=\"#D6423F\">" + TextStyleUtils.highlight(
                host.getString(Monetizer.isRewardedAdsEnabled() ? StringResources.ads_plan : StringResources.free_plan)
        ) + "</font>")
                : repayment > 0 ? host.getString(StringResources.trial_days_remaining, "" + repayment)
                : host.getString(StringResources.trial_restored_message);

        // Newlines in the combined resource text are turned into br tags because the message is
        // rendered as HTML.
        String amsg2 = host.getString(StringResources.trial_status_message,
                trialDate,
                btls
        ).replaceAll("\\n", "<br/>");

        // Slots positive, negative, neutral; non-premium leaves the middle slot null, and the
        // premium case fills it only with an ads plan available and premium points off.
        String[] options = new String[3];
        if (isPremium) {
            options[0] = host.getString(StringResources.continue_limited);
            if (Monetizer.isAdsPlanAvailable() && !Monetizer.isPremiumPointsEnabled())
                options[1] = host.getString(StringResources.continue_with_ads);
            options[2] = host.getString(StringResources.go_premium);
        } else {
            options[0] = host.getString(StringResources.continue_trial);
            options[2] = host.getString(StringResources.view_plans);
        }

        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(host,
                isPremium ? LayoutIds.ic_premium_expired : LayoutIds.ic_gift,
                atitle,
                amsg2,
                options,
                (d, w) -> onRestoreChoice(listener, isPremium, host, d, w)).setCheckboxVisible(true);

        // Buttons are stacked only when all three slots are filled.
        if (options[1] != null)
            dialog.setForceStackButtons(true);

        dialog.setLinkMovementMethod(new LinkMovementMethod()).setCanceledOnTouchOutside(false).makeNonCancelable();

        // The event name ends in true or false, e.g. trial_recovered_exp_true for an ended premium
        // trial.
        QcmMaker.getUserStorage().logSimpleEvent("trial_recovered_exp_" + isPremium);

        if (Monetizer.isRewardedAdsEnabled())
            Monetizer.scheduleRewardSuggestions(new String[]{
                    "premium_feature_used",
                    "edit_saving",
                    "edit_cancellation",
            }, 180000L);
    }

    /**
     * Reports the restored-trial choice. Positive continues, limited for an ended premium trial
     * and as before otherwise; negative picks the ads plan and opens its billing page; any other
     * button switches to premium and opens the plans. With a null listener nothing happens at all,
     * not even the navigation.
     */
    private static void onRestoreChoice(ResultCallback2 listener, boolean isPremium, FragmentActivity host, AlertDialogFragment2 d, int which) {
        if (listener != null) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                listener.onComplete(isPremium
                        ? PurchaseResult.RESTORED_TO_LIMITED
                        : PurchaseResult.RESTORED_TO_CONTINUE);

            } else if (which == DialogInterface.BUTTON_NEGATIVE) {

                listener.onComplete(PurchaseResult.RESTORED_TO_CONTINUE_WITH_ADS);
                BillingProductActivity.startWithSku(host, "ads");
            } else {

                listener.onComplete(PurchaseResult.RESTORED_TO_SWITCH_TO_PREMIUM);
                BillingProductActivity.start(host);
            }
        }
    }

    /**
     * Error dialog for a failed trial request: a TrialManager.TrialException means no trial is
     * available, anything else a request error. Retry runs requestTrialAccess again with the same
     * listener, so a new progress dialog and request follow; cancel reports FAILED.
     */
    private static AlertDialogFragment2 createRestoreErrorDialog(FragmentActivity activity, Throwable restoreError, ResultCallback2 listener) {
        boolean isTrialError = restoreError instanceof TrialManager.TrialException;
        String title = activity.getString(StringResources.trial_request_failed);
        String message = activity.getString(isTrialError ? StringResources.trial_not_available : StringResources.trial_request_error);

        String positiveTitle = activity.getString(StringResources.retry);
        String neutralTitle = activity.getString(StringResources.cancel);

        return DialogUtils.buildMessageDialog(activity, LayoutIds.ic_error, title,
                message,
                new String[]{positiveTitle, neutralTitle},
                (d, which) -> onTrialAccessChoice(activity, listener, d, which));
    }

    /**
     * Positive retries; the other button reports FAILED when a listener exists.
     */
    private static void onTrialAccessChoice(FragmentActivity activity, ResultCallback2 listener, AlertDialogFragment2 d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            requestTrialAccess(activity, listener);
        } else if (listener != null) {
            listener.onComplete(PurchaseResult.FAILED);
        }
    }

    /**
     * Builds the trial information dialog, or returns null when the duration is unknown, the
     * device is offline and init is false. The duration comes from Firebase Remote Config under
     * the key resolved by AppLinkUtils.resolveMonetizationString. When the ads plan is enabled
     * without an ads licence a terms checkbox dialog is shown; otherwise a one-button dialog whose
     * choice requests the trial.
     */
    public static AlertDialogFragment2 createTrialInfoDialog(FragmentActivity frame, boolean init) {
        int trialDays = (int) FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance())
                .getLong(AppLinkUtils.resolveMonetizationString("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));

        String textDays;

        // Remote Config getLong returns 0 for a key it does not hold, so a missing value lands in
        // the unknown-duration branch; e.g. 7 gives the plural text for 7 days.
        if (trialDays > 0) {
            textDays = frame.getResources().getQuantityString(ColorIds.trial_days, trialDays, Integer.valueOf(trialDays));
        } else {
            // During init the unknown text is shown even offline; later calls give up offline, and
            // createTrialRequest turns the null into a rejected promise.
            if (!init && !DeviceChecks.isNetworkAvailable(frame)) {
                return null;
            }
            textDays = frame.getResources().getString(StringResources.trial_duration_unknown);
        }

        // The tip carries its own trailing space and is empty when Monetizer says not to show it.
        String tip = Monetizer.shouldShowTrialTip() ? frame.getString(StringResources.trial_tip) + " " : "";

        String msg = frame.getString(StringResources.trial_info_message, textDays, tip);

        // Ads test phase: the ads plan is enabled but the current licence is not an ads licence;
        // the flag is also passed to the log call below.
        boolean adsTestPhase = !Monetizer.isAdsLicence() && Monetizer.isAdsPlanEnabled();

        QcmMaker.getUserStorage()
                .logTrialInfoShown(trialDays, frame, adsTestPhase);

        if (adsTestPhase) {
            msg += "<br/><br/><font color='red'>";
            msg += frame.getString(StringResources.ads_test_phase_notice);
            msg += "</font>";
            CheckBoxDialog dialog = CheckBoxDialog.showCheckDialogWithCallback(frame, LayoutIds.ic_trial,
                    frame.getString(StringResources.trial_info_title), msg, frame.getString(StringResources.agree_to_terms),
                    new String[]{frame.getString(StringResources.start_trial), frame.getString(StringResources.not_now)},
                    choice -> handleAdsBasedResult(frame, (Integer) choice));
            // The positive button requires the terms box; configureToggles gets the refusal text
            // and the button it guards.
            dialog.configureToggles(frame.getString(StringResources.accept_terms_required), DialogInterface.BUTTON_POSITIVE);
            dialog.clearLinkAction()
                    .setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, frame.getResources().getDimension(DrawableIds.dialog_text_medium))
                    .setIconPadding(1)
                    .setForceStackButtons(true);
            return dialog;
        }

        // Without the test phase the single start-trial button requests trial access through
        // onTrialInfoChoice.
        return MessageDialog2.showDialog(frame, LayoutIds.ic_trial, frame.getString(StringResources.trial_info_title), msg,
                new String[]{frame.getString(StringResources.start_trial)},
                choice -> onTrialInfoChoice(frame, (Integer) choice)).clearLinkAction().setForceStackButtons(true);

    }

    /**
     * Package-level entry used by requestTrialAccess when the request fails; it shows the retry
     * dialog of createRestoreErrorDialog.
     */
    static AlertDialogFragment2 showTrialErrorDialog(FragmentActivity activity, Throwable purchaseError, ResultCallback2 listener) {
        return createRestoreErrorDialog(activity, purchaseError, listener);
    }

    /**
     * OK handler of the trial-ended dialog: records the trial start in user storage and reports
     * INITIALIZED; the dialog and button arguments are not used.
     */
    private static void onAdsWatchedResult(FragmentActivity activity, ResultCallback2 listener, AlertDialogFragment2 d, int which) {

        QcmMaker.getUserStorage().onTrialStarted(activity);

        if (listener != null)
            listener.onComplete(PurchaseResult.INITIALIZED);
    }

    /**
     * Expiration dialog choice: positive builds the trial info dialog, and if that fails (a null
     * dialog or an exception) onTrialInfoFailed shows the author dialog; any other choice opens
     * the billing products.
     */
    private static void onAdsCheckResult(FragmentActivity activity, Integer which) {
        if (which.intValue() == DialogInterface.BUTTON_POSITIVE) {
            createTrialRequest(activity, false).onError(t -> onTrialInfoFailed(activity, (Throwable) t));
        } else {

            Monetizer.openBillingProducts(activity);
        }

    }

    /**
     * Shows the author dialog and rebuilds the expiration dialog when it is dismissed, so the user
     * returns to the expiry notice.
     */
    private static void onTrialInfoFailed(FragmentActivity activity, Throwable throwable) {
        Runnable reopen = () -> reopenExpirationDialog(activity);
        QcmDialogs.showAuthorDialog(activity).setDismissListener(di -> onCancelRunnable(reopen, di));
    }

    private static void reopenExpirationDialog(FragmentActivity activity) {
        createExpirationDialog(activity);
    }

    /**
     * Logged as opt_in_ads_plan_hesitate from BillingProductActivity and with an _ef suffix from
     * any other activity, followed by the canceled toast.
     */
    private static void showHesitateNotice(FragmentActivity activity, DialogInterface dialog) {
        QcmMaker.getUserStorage().logBillingFrom("opt_in_ads_plan_hesitate" + (activity instanceof BillingProductActivity ? "" : "_ef"), activity);
        ToastUtils.makeToastFromResource(activity, StringResources.operation_canceled, Toast.LENGTH_SHORT).show();

    }

    /**
     * Trial-ended dialog, reached when trial info loads within a minute of the trial start. With
     * more than one trial day the text names the days and end date. Its only button reports
     * INITIALIZED through onAdsWatchedResult, it cannot be cancelled, and any link in the message
     * opens the billing products.
     */
    private static void createTrialEndedDialog(FragmentActivity activity, TrialInfo trialInfo, ResultCallback2 callback) {
        int pointEarned = 0;

        // A null info leaves the day count at 0 and the generic trial-ended text is used; a single
        // day does the same.
        if (trialInfo != null)
            pointEarned = trialInfo.getTrialDurationDays();

        String amsg;

        if (pointEarned > 1) {
            amsg = activity.getString(StringResources.trial_ended_with_days, pointEarned, AppUtils.formatDate(trialInfo.getTrialEndMillis(), null));
        } else {
            amsg = activity.getString(StringResources.trial_ended);
        }

        String amsg2 = amsg + " ";
        amsg2 += activity.getString(StringResources.trial_ended_continue);
        amsg2 += "<br/><br/>";
        amsg2 += activity.getString(StringResources.trial_ended_links);
        DialogUtils.buildMessageDialog(activity, LayoutIds.ic_trial_ended,
                        activity.getString(StringResources.trial_ended_title),
                        amsg2,
                        new String[]{activity.getString(StringResources.dialog_ok)},
                        (d, w) -> onAdsWatchedResult(activity, callback, d, w))
                .setForceStackButtons(true).setLinkClickListener(new LinkDialog.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String url, LinkDialog.LinkType type, String action) {
                        ToastUtils.makeToastFromResource(activity, StringResources.please_wait, Toast.LENGTH_LONG).show();
                        Monetizer.openBillingProducts(activity);
                    }

                    @Override
                    public void onLongClick(String url) {

                    }

                })
                .setMessageTextSize(25f).setCancelable(false);
    }

    /**
     * Shows a non-cancelable progress dialog while Monetizer.requestExchangeAdsFree runs and
     * returns that request's promise. On failure the points dialog of createNewInstanceDialog
     * appears with a cost of 10 and the current balance, its message replaced by the no-ads and
     * quietness-cost texts. The progress dialog is closed in onFinally whatever the outcome.
     */
    static Promise createAdsWaitPromise(FragmentActivity activity) {
        ProgressDialogFragment dialog = ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.please_wait));

        dialog.setLockOnShow(true);
        dialog.setCancelable(false);

        return Monetizer.requestExchangeAdsFree()
                .onError(new Promise.PromiseListener<Throwable>() {
                    @Override
                    public void onPromise(Throwable throwable) {
                        // createNewInstanceDialog composes and shows its own text; setMessage then
                        // replaces it, and the negative go-premium label is removed.
                        PremiumDialogs.createNewInstanceDialog(activity, "request_ads_quietness", null, 10,
                                        (int) Monetizer.getPremiumPointsStore().getPoints(), null)
                                .setMessage(activity.getString(StringResources.no_ads_available_now) + "\n\n"
                                        + activity.getString(StringResources.ads_quietness_cost, Integer.valueOf(10)))
                                .setNegativeButtonText(null)
                                .setForceStackButtons(true);
                    }
                })
                .onFinally(new Promise.PromiseListener<Promise.PromiseResult>() {
                    @Override
                    public void onPromise(Promise.PromiseResult result) {

                        // The progress dialog is only cancelled when still shown and the activity
                        // is not finishing, so a closing activity is not touched.
                        if (dialog.isDialogShowing() && !activity.isFinishing()) {
                            dialog.cancelDialog();
                        }
                    }
                });
    }

    /**
     * Same flow as createAdsWaitPromise for the premium pass exchange: progress while
     * Monetizer.requestExchangePremiumPass runs, and on failure the points dialog with the
     * temporary licence cost. The cost is read once before the request, so the dialog uses the
     * value of that moment.
     */
    static Promise showRegisteredAdsWait(FragmentActivity activity) {

        ProgressDialogFragment dialog = ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.please_wait));

        dialog.setLockOnShow(true);
        dialog.setCancelable(false);

        int cost = getTemporaryLicenceCost();

        return Monetizer.requestExchangePremiumPass()
                .onError(new Promise.PromiseListener<Throwable>() {
                    @Override
                    public void onPromise(Throwable throwable) {
                        PremiumDialogs.createNewInstanceDialog(activity, "request_registered_lc", null, cost,
                                        (int) Monetizer.getPremiumPointsStore().getPoints(), null)
                                .setMessage(activity.getString(StringResources.no_ads_available_now) + "<br/><br/>"
                                        + activity.getString(StringResources.temporary_licence_cost, Integer.valueOf(cost)))
                                .clearLinkAction()
                                .setNegativeButtonText(null)
                                .setForceStackButtons(true);
                    }
                })
                .onFinally(new Promise.PromiseListener<Promise.PromiseResult>() {
                    @Override
                    public void onPromise(Promise.PromiseResult result) {

                        if (dialog.isDialogShowing() && !activity.isFinishing()) {
                            dialog.cancelDialog();
                        }
                    }
                });
    }

    /**
     * Asks the function registry for the one-day temporary licence cost. The call gets a
     * single-argument array holding a value holder the registered function can fill;
     * getIfAssignableOr is given Integer.class and 50, so 50 is the fallback when the holder does
     * not hold an Integer.
     */
    static int getTemporaryLicenceCost() {
        Object[] args = new Object[1];
        ParcelableValueHolder ph = new ParcelableValueHolder();
        args[0] = ph;
        FunctionRegistry.getInstance().call("get_temporary_1_day_licence_point_cost", args);
        return (Integer) ph.getIfAssignableOr(Integer.class, 50);
    }

    /**
     * Loads a rewarded ad with a 10000 ms (ten second) limit and fills the button when one is
     * ready; callers disable the button first, so it stays off until then. A load error and the
     * timeout both go to showNoAdsMessage, which rebuilds the message with a no-ads note and hides
     * the button.
     */
    static void awaitRewardedAd(AlertDialogFragment2 dialog, FragmentActivity activity, String message, int button) {
        Promise.PromiseListener onNoAd = error -> showNoAdsMessage(dialog, message, activity, button, (Throwable) error);
        PromiseUtils.withTimeout(Monetizer.loadRewardedAd(),
                        item -> onRewardedAdReady(dialog, button, activity, (RewardManager.RewardItem) item), 10000L)
                .onError(onNoAd)
                .onCancel(unused -> onAdLoadTimeout(onNoAd, (Void) unused));
    }

    /**
     * The timeout surfaces as a cancel; it is turned into a TimeoutException and sent down the
     * same no-ads path as a load error.
     */
    private static void onAdLoadTimeout(Promise.PromiseListener onNoAd, Void unused) {
        onNoAd.onPromise(new TimeoutException("The ads service took too many time to provide a displayable ad."));
    }

    /**
     * The ad may arrive after the dialog closed, so the button is only enabled and relabelled
     * while the dialog is showing. The reward amount is cast to int: an amount of 5.0 appends (+5)
     * to the watch_ad text.
     */
    private static void onRewardedAdReady(AlertDialogFragment2 dialog, int button, FragmentActivity activity, RewardManager.RewardItem item) {
        if (dialog != null && dialog.isDialogShowing()) {
            dialog.getButton(button).setEnabled(true);
            dialog.setButtonText(button, activity.getString(StringResources.watch_ad) + " (+" + (int) item.amount + ")");
            // The added listener checks the button constant, so other buttons of the dialog are
            // unaffected.
            dialog.addButtonClickListener((d, which) -> onWatchAdClick(button, activity, item, d, which));
        }
    }

    /**
     * Shows the loaded rewarded ad only for the bound button; any other click is ignored here.
     */
    private static void onWatchAdClick(int button, FragmentActivity activity, RewardManager.RewardItem item, AlertDialogFragment2 d, int which) {
        if (which == button) {
            Monetizer.showRewardedAd(activity, item);
        }
    }

    /**
     * Shows the points dialog without a caller listener.
     */
    public static AlertDialogFragment2 showLicencePointsDialog(FragmentActivity activity, int cost) {
        return createPointsDialog(activity, cost, null);
    }

    /**
     * Premium points dialog for a licence: message with the cost and the current balance, a
     * watch-ad positive button and a go-premium negative button that opens billing. The watch-ad
     * button starts disabled and is filled by awaitRewardedAd once the dialog shows.
     */
    public static AlertDialogFragment2 createPointsDialog(FragmentActivity activity, int cost, DialogClickListener callback) {

        // The balance is truncated to int for display; both numbers go into the cost text, e.g.
        // cost 20 with 35 points.
        int points = (int) PremiumAccessManager.getInstance().getPoints();
        String amsg = activity.getString(StringResources.points_unlock_intro)
                + "\n\n"
                + activity.getString(StringResources.points_unlock_cost, cost, points)
                + "\n\n"
                + activity.getString(StringResources.watch_ad_to_earn_points);

        AlertDialogFragment2 adb = MessageDialog2.showWithButtons(activity, activity.getString(StringResources.premium_points),
                amsg,
                new String[]{
                        activity.getString(StringResources.watch_ad),
                        activity.getString(StringResources.go_premium)
                },
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {

                        if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
                            Monetizer.openBillingProducts(activity);
                        }
                    }
                });

        adb.setLockOrientation(true);
        adb.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Done in the show listener so the text size applies to the shown message view.
                adb.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
                adb.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                awaitRewardedAd(adb, activity, amsg, DialogInterface.BUTTON_POSITIVE);
            }
        });

        // A caller listener receives every button click in addition to the built-in handling, and
        // cancellation as well.
        if (callback != null) {
            adb.addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                @Override
                public void onClick(AlertDialogFragment2 dialog, int which) {
                    callback.onClick(dialog, which);
                }
            });
            adb.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 5: closed without any button
                    callback.onClick(adb, 5);
                }
            });
        }

        return adb;

    }

    public static AlertDialogFragment2 showUnlockPointsDialog(FragmentActivity activity, int cost) {
        return createUnlockPointsDialog(activity, cost, null);
    }

    /**
     * Same structure as createPointsDialog, differing only in the feature intro and cost texts.
     */
    public static AlertDialogFragment2 createUnlockPointsDialog(FragmentActivity activity, int cost, DialogClickListener callback) {

        int points = (int) PremiumAccessManager.getInstance().getPoints();
        String amsg = activity.getString(StringResources.points_unlock_feature_intro)
                + "\n\n"
                + activity.getString(StringResources.points_feature_cost, cost, points)
                + "\n\n"
                + activity.getString(StringResources.watch_ad_to_earn_points);

        AlertDialogFragment2 adb = MessageDialog2.showWithButtons(activity, activity.getString(StringResources.premium_points),
                amsg,
                new String[]{
                        activity.getString(StringResources.watch_ad),
                        activity.getString(StringResources.go_premium)
                },
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {

                        if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
                            Monetizer.openBillingProducts(activity);
                        }
                    }
                });

        adb.setLockOrientation(true);
        adb.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                adb.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
                adb.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                awaitRewardedAd(adb, activity, amsg, DialogInterface.BUTTON_POSITIVE);
            }
        });

        if (callback != null) {
            adb.addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                @Override
                public void onClick(AlertDialogFragment2 dialog, int which) {
                    callback.onClick(dialog, which);
                }
            });
            adb.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.onClick(adb, 5);
                }
            });
        }

        return adb;
    }

    /**
     * Points cost dialog for an edit request: the title shows the deduction, the message the
     * balance left after it, how points are earned and the temporary licence price. Buttons: watch
     * ad (positive, enabled once an ad loads), temporary licence (negative, starts the premium
     * pass exchange) and go premium (neutral, opens billing).
     */
    public static AlertDialogFragment2 createPointsCostDialog(FragmentActivity activity, PointsPanel.PointsRequest request) {
        PremiumAccessManager manager = PremiumAccessManager.getInstance();
        int remaining;
        if (manager != null) {
            // Balance after paying the request; it can go negative, e.g. 5 points for a 12-point
            // request shows -7, and 0 is used when the manager is missing.
            remaining = (int) (manager.getPoints() - request.getRequiredPoints());
        } else {
            remaining = 0;
        }
        String title = activity.getString(StringResources.premium_points_title);
        // The plural word is used only above 1; balances of 1, 0 and below use the singular.
        String balance = activity.getString(StringResources.points_balance,
                "<font color='#48a459'>" + remaining + "</font> "
                        + activity.getString(remaining > 1 ? StringResources.points_plural : StringResources.point_singular).toLowerCase())
                + ". ";
        String msg;
        // With a positive cost the title gets a suffix such as (-12 pts) and the message the
        // quantity text for 12; a cost of 0 or less shows the no-points-required text.
        if (request.getRequiredPoints() > 0) {
            title = title + " (-" + request.getRequiredPoints() + " pts)";
            msg = balance + activity.getResources().getQuantityString(ColorIds.points_deducted, request.getRequiredPoints(),
                    "<font color='red'>" + StringUtils.format(request.getRequiredPoints()) + "</font>");
        } else {
            msg = balance + activity.getString(StringResources.no_points_required);
        }
        // The licence cost is looked up once and used in both the info text and the button label,
        // so the two match.
        int cost = getTemporaryLicenceCost();
        String amsg = msg + "<br/><br/>" + activity.getString(StringResources.points_earn_info)
                + "<br/><br/>" + activity.getString(StringResources.temporary_licence_info, cost);
        String[] buttons = {
                activity.getString(StringResources.watch_ad),
                activity.getString(StringResources.get_temporary_licence, cost),
                activity.getString(StringResources.go_premium)
        };
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, LayoutIds.ic_points_cost, title, amsg, buttons,
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {
                        if (choice.intValue() == DialogInterface.BUTTON_NEUTRAL) {
                            Monetizer.openBillingProducts(activity);
                        } else if (choice.intValue() == DialogInterface.BUTTON_NEGATIVE) {
                            PremiumDialogs.showRegisteredAdsWait(activity);
                        }
                    }
                });
        dialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DrawableIds.dialog_text_medium));
        // Plan links in the message go through createLinkHandler, which dismisses the dialog.
        dialog.setLinkClickListener(createLinkHandler(activity, dialog));
        dialog.setLockOrientation(true);
        dialog.setIconPadding(1);
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                PremiumDialogs.awaitRewardedAd(dialog, activity, amsg, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }

    /**
     * Licence overview from LicenceDialogs with premium and close buttons; with at least one day
     * left, the checkbox reads do-not-show-again and starts checked. getRemainingTime is called on
     * the current licence without a null check, so a licence must exist.
     */
    public static AlertDialogFragment2 createLicenceOverviewDialog(FragmentActivity activity) {
        Licence licence = LicenceManager.getInstance2().getCurrentLicence();
        AlertDialogFragment2 dialog = LicenceDialogs.createLicenceDialog(activity, licence);
        dialog.setIconResource(LayoutIds.ic_trial);
        dialog.setTitle(activity.getString(StringResources.licence_overview_title));
        dialog.setPositiveButtonText(activity.getString(StringResources.go_premium));
        dialog.setNegativeButtonText(activity.getString(StringResources.close));
        dialog.clearLinkAction();
        dialog.setLockOrientation(true);
        dialog.setCheckboxVisible(true);
        if (licence.getRemainingTime(TimeUnit.DAYS) >= 1L) {
            dialog.setCheckboxVisible(true);
            dialog.setCheckboxText(activity.getString(StringResources.do_not_show_again));
            dialog.setCheckboxChecked(true);
        }
        return dialog;
    }

    /**
     * Overload without a caller listener.
     */
    public static AlertDialogFragment2 createUnlockDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc, int cost, int points) {
        return createUnlockDialog(activity, featureId, oc, cost, points, null);
    }

    /**
     * With premium points on this is the points dialog showing cost and points; otherwise the
     * feature unlock dialog, which ignores cost and points.
     */
    public static AlertDialogFragment2 createUnlockDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc, int cost, int points, DialogClickListener clickListener) {
        if (Monetizer.isPremiumPointsEnabled()) {
            return createNewInstanceDialog(activity, featureId, oc, cost, points, clickListener);
        }
        return createUnlockDialogWithCallback(activity, featureId, oc, clickListener);
    }

    /**
     * Points dialog for one item: the featureId qcm_new_instance selects the new-instance cost
     * text, any other id the feature cost text. The watch-ad positive button starts disabled and
     * is filled once an ad loads; negative opens billing. A caller listener receives each click
     * and 5 on cancel.
     */
    public static AlertDialogFragment2 createNewInstanceDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc, int cost, int points, DialogClickListener clickListener) {

        String init = activity.getString(StringResources.points_unlock_item_intro);
        // Negative balances are shown as 0, e.g. -3 points reads as 0 in the text.
        String amsg = init + "<br/><br/>" + activity.getString("qcm_new_instance".equals(featureId)
                ? StringResources.points_new_instance_cost : StringResources.points_feature_cost, Integer.valueOf(cost), Integer.valueOf(Math.max(points, 0)))
                + "<br/><br/>" + activity.getString(StringResources.watch_ad_to_earn_points);

        String[] buttons = new String[]{activity.getString(StringResources.watch_ad), activity.getString(StringResources.go_premium)};

        AlertDialogFragment2 mdf = MessageDialog2.showDialog(activity, LayoutIds.ic_points,
                activity.getString(StringResources.premium_points),
                amsg,
                buttons,
                choice -> onPremiumPlanChoice(activity, (Integer) choice));

        mdf.clearLinkAction();
        mdf.setForceStackButtons(true);
        mdf.setLockOrientation(true);

        // The show listener sizes the text, disables the watch-ad button and starts the ad load.
        mdf.setShowListener(di -> prepareTextDialog(mdf, activity, amsg, di));

        if (clickListener != null) {
            mdf.addButtonClickListener((d, which) -> clickListener.onClick(d, which));
            mdf.setCancelListener(d -> onCancelCallback(clickListener, mdf, d));
        }

        return mdf;
    }

    /**
     * Only the negative go-premium button acts; the positive watch-ad button is handled by the
     * listener added in onRewardedAdReady.
     */
    private static void onPremiumPlanChoice(FragmentActivity activity, Integer i) {
        if (i.intValue() == DialogInterface.BUTTON_NEGATIVE) {
            Monetizer.openBillingProducts(activity);
        }
    }

    /**
     * Same steps as the inline show listeners of the points dialogs: 15 sp text, positive button
     * off, ad load with the original message kept for the no-ads note.
     */
    private static void prepareTextDialog(AlertDialogFragment2 mdf, FragmentActivity activity, String amsg, DialogInterface di) {
        mdf.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        mdf.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        awaitRewardedAd(mdf, activity, amsg, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Feature unlock dialog with no caller text, placement or extra.
     */
    public static AlertDialogFragment2 createUnlockDialogWithCallback(FragmentActivity activity, String featureId, ParcelableValueHolder oc, DialogClickListener clickListener) {
        return createUnlockDialogFull(activity, featureId, oc, clickListener, null);
    }

    /**
     * Placement and extra are passed as null, so any caller text is appended after the resource
     * message.
     */
    public static AlertDialogFragment2 createUnlockDialogFull(FragmentActivity activity, String featureId, ParcelableValueHolder oc, DialogClickListener clickListener, String interpolation) {
        return createFeatureUnlockDialog(activity, featureId, oc, clickListener, interpolation, null, null);
    }

    /**
     * Shows the connection-restored toast; onReturnFromSettings posts it with a 1000 ms delay when
     * the network is available.
     */
    private static void showNoAds(Activity activity) {
        ToastUtils.makeToastFromResource(activity, StringResources.connection_restored, Toast.LENGTH_SHORT).show();
    }

    /**
     * No-ads outcome for the awaited button, reached on a load error or the timeout: logs
     * no_ads_available, rebuilds the message from the given text plus a red, HTML-escaped notice,
     * relabels the button and hides it. The throwable is not inspected, so both causes look the
     * same to the user.
     */
    private static void showNoAdsMessage(AlertDialogFragment2 mdb, String amsg, FragmentActivity activity, int i, Throwable throwable) {
        QcmMaker.getUserStorage().logSimpleEvent("no_ads_available");
        mdb.setMessage(amsg + "<br/><br/><font color='red'>" + TextUtils.htmlEncode(activity.getString(StringResources.no_ads_to_display)) + "</font>");

        mdb.setButtonText(i,
                activity.getString(StringResources.no_ad_available));

        mdb.setButtonVisible(i, false);

    }

    /**
     * Cancel adapter that reports 5 to the caller's listener with the dialog itself as the source.
     */
    private static void onCancelCallback(DialogClickListener clickListener, AlertDialogFragment2 mdf, DialogInterface d) {
        clickListener.onClick(mdf, 5);
    }

    /**
     * After the consent form succeeds, the rewarded ad is requested whatever the consent
     * information says.
     */
    private static void onConsentResult(FragmentActivity host, ResultCallback2 listener, ConsentInformation result) {
        requestRewardedPoints(host, listener);
    }

    /**
     * After the consent form succeeds, trial access is requested whatever the consent information
     * says.
     */
    private static void onAdsConsentResult(FragmentActivity host, ConsentInformation result) {
        requestTrialAccess(host);
    }

    // the choice is a bit mask: 1 accepts the ads plan, 2 opens the other plans
    private static void handleAdsChoice(RewardManager rewardManager, FragmentActivity activity, ResultCallback2 listener, Integer which) {

        // Bit 1 is tested first, so a value carrying both bits takes the ads path.
        if ((which.intValue() & 1) == 1) {

            // With ads allowed the ad is requested at once; otherwise the consent form comes
            // first, and its failure only shows the action-failed toast.
            if (rewardManager.isAdsAllowed()) {
                requestRewardedPoints(activity, listener);
            } else rewardManager
                    .showConsentFormDefault(activity)
                    .onSuccess(result -> onConsentResult(activity, listener, (ConsentInformation) result))
                    .onError(t -> showConsentError(activity, (Throwable) t));

        } else if ((which.intValue() & 2) == 2) {

            BillingProductActivity.start(activity);
        } else {
            // Any other value, such as not now, logs the hesitate event (with _ef outside
            // BillingProductActivity) and shows the maybe-later toast.
            String idurl = "opt_in_ads_plan_hesitate" + (activity instanceof BillingProductActivity
                    ? ""
                    : "_ef");
            QcmMaker.getUserStorage().logBillingFrom(idurl, activity);
            ToastUtils.makeToastFromResource(activity, StringResources.maybe_later_notice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a non-cancelable progress dialog and requests a rewarded ad; onAdsSuccess runs on
     * every outcome and closes that progress dialog.
     */
    private static void requestRewardedPoints(FragmentActivity activity, ResultCallback2 callback) {
        ProgressDialogFragment dialog = ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.please_wait));
        dialog.setCancelable(false);
        Monetizer.requestRewardedAd().onFinally(result -> onAdsSuccess(activity, callback, dialog, (Promise.PromiseResult) result));
    }

    /**
     * Bound to the continue-with-ads slot: logs the billing source and opens the ads sku page;
     * other buttons are ignored.
     */
    private static void handleAdsExportChoice(Integer neutralButtonId, FragmentActivity activity, AlertDialogFragment2 d, int which) {
        if (which == neutralButtonId.intValue()) {
            QcmMaker.getUserStorage().logBillingFrom("unlock_premium_export_ads", activity);

            BillingProductActivity.startWithSku(activity, "ads");
        }
    }

    /**
     * Trial info choice in the ads test phase: only bit 1 acts, requesting trial access after
     * consent when needed; declining does nothing. A consent form failure shows the action-failed
     * toast.
     */
    private static void handleAdsBasedResult(FragmentActivity host, Integer i) {
        if ((i.intValue() & 1) == 1) {
            final RewardManager provider = RewardManager.getInstance();

            if (provider.isAdsAllowed()) {
                requestTrialAccess(host);
            } else provider.showConsentFormDefault(host)
                    .onSuccess(r -> onAdsConsentResult(host, (ConsentInformation) r))
                    .onError(t -> onAdsError(host, (Throwable) t));
        }
    }

    /**
     * The trial info dialog has one button, so any choice requests trial access.
     */
    private static void onTrialInfoChoice(FragmentActivity host, Integer i) {
        requestTrialAccess(host);
    }

    /**
     * Negative continue-with-ads button: logs request_continue_with_ads and opens the ads sku
     * page.
     */
    private static void handleContinueWithAds(FragmentActivity host, AlertDialogFragment2 d, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            QcmMaker.getUserStorage().logBillingFrom("request_continue_with_ads", host);
            BillingProductActivity.startWithSku(host, "ads");
        }
    }

    /**
     * Feature-unlock dialog: buy (positive, only with a store), an optional middle button
     * (negative) and go premium (neutral, opens billing). The middle button requests a trial when
     * the strategy grants trials on feature use and none was used, otherwise continues with ads
     * when an ads plan exists and points are off, and is absent otherwise. With a store the buy
     * button is disabled on show until the product price loads.
     */
    public static AlertDialogFragment2 createFeatureUnlockDialog(FragmentActivity activity,
                                                                 String featureId,
                                                                 ParcelableValueHolder oc,
                                                                 DialogClickListener clickListener,
                                                                 String interpolation,
                                                                 Placement placement,
                                                                 String extra) {
        if (placement == null)
            placement = Placement.AFTER;

        boolean trialRequest = Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE);

        String title = null;
        AlertDialogFragment2.ButtonClickListener usingAdsClickListener = null;

        // The trial option takes precedence; the ads option is only considered when no trial
        // listener was set.
        if (trialRequest && !Monetizer.hasUsedTrial()) {
            title = activity.getString(StringResources.request_trial);
            // placement is reassigned above, so a final copy is captured for the lambda.
            Placement finalPlacement1 = placement;
            usingAdsClickListener = (d, which) -> requestTrialFromFeature(activity, featureId, oc, clickListener, interpolation, finalPlacement1, extra, d, which);

        }

        if (usingAdsClickListener == null && Monetizer.isAdsPlanAvailable() && !Monetizer.isPremiumPointsEnabled()) {
            title = activity.getString(StringResources.continue_with_ads);
            usingAdsClickListener = (d, which) -> handleContinueWithAds(activity, d, which);

        }

        String str = Monetizer.isPremiumExpired()
                ? "<font color=red>" + activity.getString(StringResources.premium_expired) + "</font>"
                : activity.getString(StringResources.premium_feature_required);

        if (interpolation != null) {

            switch (placement) {

                case BEFORE:
                    // Unlike createPremiumDialog, BEFORE inserts the space between the parts
                    // instead of appending it to the caller text.
                    if (!(interpolation.endsWith("\\s") || interpolation.endsWith("<br/>")))
                        str = interpolation + " " + str;
                    else
                        str = interpolation + str;
                    break;
                case AFTER:
                    if (!(str.endsWith("\\s") || str.endsWith("<br/>")))
                        str += " ";
                    str = str + interpolation;
                    break;
                case IN:
                    str = interpolation;
                    break;
            }
        }

        // For an expired premium the upgrade line is lower-cased and introduced by an italic,
        // underlined otherwise.
        if (Monetizer.isPremiumExpired()) {
            str += "<br/><br/><i><u>" + activity.getString(StringResources.otherwise) + "</u></i>"
                    + ", " + activity.getString(StringResources.upgrade_to_unlock).toLowerCase();
        } else {
            str += "<br/><br/>" + activity.getString(StringResources.upgrade_to_unlock);
        }

        // extra is appended as given, with no separator, after all other text.
        if (!TextUtils.isEmpty(extra)) {
            str += extra;
        }

        // Without a store the positive slot below is null and no price is loaded on show.
        boolean inAppPurchase = Monetizer.isStoreAvailable();

        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, LayoutIds.ic_premium_feature,
                activity.getString(StringResources.premium_feature_title),
                str,
                new String[]{
                        inAppPurchase ? activity.getString(StringResources.buy) : null,
                        title,
                        activity.getString(StringResources.go_premium)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {
                        // The built-in callback only handles the neutral button; buy and the
                        // middle button get listeners added below or once the price loads.
                        if (choice.intValue() == DialogInterface.BUTTON_NEUTRAL) {
                            Monetizer.openBillingProducts(activity);
                        }
                    }
                });

        if (usingAdsClickListener != null) {
            dialog.addButtonClickListener(usingAdsClickListener);
        }

        dialog.clearLinkAction();
        dialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);

        if (inAppPurchase) {
            // Price loading starts in the show listener so it can disable and later relabel the
            // shown buy button.
            dialog.setShowListener(d -> startPurchase(dialog, featureId, oc, activity, d));
        }

        // A caller listener sees each click alongside the built-in ones and receives 5 on cancel.
        if (clickListener != null) {

            dialog.addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
                @Override
                public void onClick(AlertDialogFragment2 d, int which) {
                    clickListener.onClick(d, which);
                }
            });

            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    clickListener.onClick(dialog, 5);
                }
            });
        }

        return dialog;
    }

    /**
     * Only the neutral go-premium button acts here; positive and negative are handled by
     * handleUnlockChoice.
     */
    private static void handleFeatureUnlockChoice(FragmentActivity host, Integer which) {
        if (which.intValue() == DialogInterface.BUTTON_NEUTRAL) {
            Monetizer.openBillingProducts(host);
        }
    }

    /**
     * Ads-based dialog buttons: positive opens connectivity settings, negative shows the offline
     * mode dialog in mode 16 and brings this dialog back when it closes. Every click is logged
     * with the absolute button constant, e.g. BUTTON_NEGATIVE (-2) logs unlock_ads_feature_2.
     */
    private static void handleUnlockChoice(Runnable openSettings, FragmentActivity host, AlertDialogFragment2 featureDialog, AlertDialogFragment2 head, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            openSettings.run();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            OfflineModeDialog.show(host).setMode(16).setDismissListener(di -> reshowDialogOnDismiss(featureDialog, host, di));
        }
        QcmMaker.getUserStorage().logSimpleEvent("unlock_ads_feature_" + Math.abs(which));
    }

    /**
     * Restore callback of the offline dialog: only on success it shows the connection-restored
     * toast and closes the dialog if it is still showing; a failure does nothing.
     */
    private static void showNoAdToast(FragmentActivity activity, AlertDialogFragment2 dialog, boolean ok) {
        if (ok) {
            ToastUtils.makeToastFromResource(activity, StringResources.connection_restored, Toast.LENGTH_SHORT).show();
            if (dialog.isDialogShowing())
                dialog.dismiss();
        }
    }

    private static void unregisterListener(PurchaseCallbacks.RestoreCallback l, DialogInterface d) {
        PurchaseCallbacks.unregister(l);
    }

    /**
     * Registered only when the dialog opens offline; dismissing the dialog unregisters the
     * callback so it does not outlive it.
     */
    private static void registerAdCallback(FragmentActivity activity, AlertDialogFragment2 dialog, DialogInterface dl) {
        if (!DeviceChecks.isNetworkAvailable(activity)) {
            PurchaseCallbacks.RestoreCallback l = ok -> showNoAdToast(activity, dialog, ok);
            dialog.setDismissListener(d -> unregisterListener(l, d));
            PurchaseCallbacks.register(activity, l);
        }
    }

    /**
     * Opens the internet connectivity panel on API 29 and above and the wireless settings before
     * that, then watches this activity's class through ActivityWatcher with its default events.
     */
    private static void openConnectivitySettings(FragmentActivity activity) {
        activity.startActivity(new Intent(Build.VERSION.SDK_INT >= 29
                ? "android.settings.panel.action.INTERNET_CONNECTIVITY"
                : "android.settings.WIRELESS_SETTINGS"));
        ActivityWatcher.Callback callback = (resumed, event) -> onReturnFromSettings(activity, resumed, event);
        ActivityWatcher.watch(activity.getApplication(), activity.getClass(), callback, ActivityWatcher.DEFAULT_EVENTS);
    }

    /**
     * Runs from the activity watcher: with network the restored toast follows after 1000 ms;
     * without it a ToastDismissCallback is registered and the connection is rechecked after 5000
     * ms. The holder records whether that callback fired.
     */
    private static void onReturnFromSettings(FragmentActivity activity, Activity resumed, int event) {
        if (DeviceChecks.isNetworkAvailable(resumed)) {
            QcmMaker.postToMainDelayed(() -> showNoAds(resumed), 1000L);
        } else {
            ParcelableValueHolder holder = new ParcelableValueHolder(Boolean.FALSE);
            PurchaseCallbacks.RestoreCallback callback = new ToastDismissCallback(holder, resumed);
            PurchaseCallbacks.register(activity, callback);
            QcmMaker.postToMainDelayed(() -> checkConnectionRestored(callback, holder, resumed), 5000L);
        }
    }

    /**
     * Ends the wait: unregisters the callback and toasts only when it has not fired and the
     * network is now up, so the restored toast is not shown twice.
     */
    private static void checkConnectionRestored(PurchaseCallbacks.RestoreCallback callback, ParcelableValueHolder holder, Activity activity) {
        PurchaseCallbacks.unregister(callback);
        if (!(Boolean) holder.getIfAssignableOr(Boolean.class, Boolean.FALSE) && DeviceChecks.isNetworkAvailable(activity)) {
            ToastUtils.makeToastFromResource(activity, StringResources.connection_restored, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables buy while the single product for the resolved sku loads; success relabels it with
     * the price and binds the purchase, failure re-enables it and sends clicks to the features
     * page.
     */
    private static void startPurchase(AlertDialogFragment2 d, String productId, ParcelableValueHolder oc, FragmentActivity activity, DialogInterface dialog) {

        View button = d.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(false);
        }

        // SkuResolver maps the feature id and holder to the sku used for loading and buying.
        String id = SkuResolver.resolve(productId, oc);

        BillingProductManager.getInstance().createSingleOptionSource(id)
                .onSuccess(skuProduct -> updatePriceOnProduct(d, activity, (SkuProduct) skuProduct))
                .onError(error -> onPurchaseFailed(d, activity, (Throwable) error));
    }

    /**
     * Only touches a dialog still showing; the label is the buy text plus the displayable price
     * and currency, e.g. (1.99 EUR), and the added listener starts the purchase on positive
     * clicks.
     */
    private static void updatePriceOnProduct(AlertDialogFragment2 d, FragmentActivity activity, SkuProduct billingProduct) {

        if (d.isDialogShowing()) {

            String priceText = billingProduct.getDisplayablePrice() + " " + billingProduct.getCurrency();

            d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            d.setPositiveButtonText(activity.getString(StringResources.buy)
                    + " (" + priceText + ")");
            d.addButtonClickListener((dialog, which) -> handlePurchaseResult(activity, billingProduct, dialog, which));
        }
    }

    /**
     * Price label for the temporary licence dialog: sets the text and makes the positive button
     * visible, but adds no listener; the buy click is handled by handlePremiumConfirm.
     */
    private static void showProductPrice(AlertDialogFragment2 d, FragmentActivity activity, SkuProduct billingProduct) {
        if (d != null && d.isDialogShowing()) {
            String priceText = billingProduct.getDisplayablePrice() + " " + billingProduct.getCurrency();
            d.setPositiveButtonText(activity.getString(StringResources.buy) + " (" + priceText + ")");
            d.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the purchase screen for the loaded product's sku and type with no callbacks.
     */
    private static void handlePurchaseResult(FragmentActivity activity, SkuProduct billingProduct, AlertDialogFragment2 dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {

            PurchaseActivity.startWithCallbacks(activity, billingProduct.getSku(), billingProduct.getSkuType(), null, null);
        }

    }

    /**
     * Load failure: the stack trace is printed, buy is re-enabled and a listener sends its click
     * to the features page instead of a purchase.
     */
    private static void onPurchaseFailed(AlertDialogFragment2 d, FragmentActivity activity, Throwable error) {
        error.printStackTrace();
        View button = d.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(true);
        }
        d.addButtonClickListener((dialog, which) -> openFeaturesOnConfirm(activity, dialog, which));
    }

    /**
     * Middle-button handler when a trial can be requested; acts only on BUTTON_NEGATIVE. It fails
     * fast when the trial manager is initialized, the device is offline and offline use is not
     * allowed; otherwise it waits for the engine to start with a cancellable progress dialog and
     * then builds the trial request. Any failure shows the author dialog and rebuilds the feature
     * dialog on its dismissal.
     */
    private static void requestTrialFromFeature(FragmentActivity activity, String featureId, ParcelableValueHolder oc, DialogClickListener clickListener, String interpolation, Placement placement, String extra2,
                                                AlertDialogFragment2 d, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            ProgressDialogFragment progress = new ProgressDialogFragment();
            progress.setCanceledOnTouchOutside(true);
            // Touching outside cancels the wait; the listener then shows the operation-canceled
            // toast.
            progress.addOnCancelListener(new CancelToastListener(activity));
            Promise.PromiseListener onFailure = error -> retryAfterLogin(activity, featureId, oc, clickListener, interpolation, placement, extra2, (Throwable) error);
            if (TrialManager.isInitialized()) {
                TrialManager trialManager = Monetizer.getBillingState();
                if (trialManager != null && !DeviceChecks.isNetworkAvailable(activity) && !trialManager.isOfflineAllowed()) {
                    // The error passed is null; retryAfterLogin ignores its throwable.
                    onFailure.onPromise(null);
                    return;
                }
            }
            // onFinally runs whether the engine start succeeded or not, so the trial request
            // follows either way.
            WaitingPromise.promiseFromTaskWithLongWait(activity, QcmMaker.getInstance().ensureEngineStarted(), null,
                            new Triplet(new DialogProgressHandle(progress), activity.getString(StringResources.please_wait), 600L))
                    .onFinally(result -> onConnectivityChecked(activity, onFailure, (Promise.PromiseResult) result));
        }
    }

    /**
     * Builds the trial info dialog regardless of the engine result; a rejection, such as an
     * unknown duration while offline, goes to onFailure.
     */
    private static void onConnectivityChecked(FragmentActivity activity, Promise.PromiseListener onFailure, Promise.PromiseResult result) {
        createTrialRequest(activity, false).onError(onFailure);
    }

    /**
     * Rebuilds the feature unlock dialog with the same arguments after the author dialog closes.
     */
    private static void retryFeatureDialog(FragmentActivity activity, String featureId, ParcelableValueHolder oc, DialogClickListener clickListener, String interpolation, Placement placement, String extra2) {
        createFeatureUnlockDialog(activity, featureId, oc, clickListener, interpolation, placement, extra2);
    }

    /**
     * Listener adapter that ignores the dialog and runs the stored action; runOnDismiss below does
     * the same.
     */
    private static void onCancelRunnable(Runnable resultListener2, DialogInterface q) {
        resultListener2.run();
    }

    private static void runOnDismiss(Runnable resultListener2, DialogInterface q) {
        resultListener2.run();
    }

    /**
     * Shows the author dialog and, when it is dismissed, rebuilds the feature dialog; the
     * throwable is ignored.
     */
    private static void retryAfterLogin(FragmentActivity activity, String featureId, ParcelableValueHolder oc, DialogClickListener clickListener, String interpolation, Placement placement, String extra2, Throwable q) {

        Runnable resultListener2 = () -> retryFeatureDialog(activity, featureId, oc, clickListener, interpolation, placement, extra2);
        QcmDialogs.showAuthorDialog(activity).setDismissListener(a -> runOnDismiss(resultListener2, a));
    }

    /**
     * Wraps createTrialInfoDialog in a settled promise: resolved with the shown dialog, rejected
     * with an IllegalStateException when it returned null, or with whatever exception it threw.
     * Resolution means the dialog was shown, not that a trial was granted.
     */
    public static Promise createTrialRequest(FragmentActivity activity, boolean init) {
        try {
            AlertDialogFragment2 dialog = createTrialInfoDialog(activity, init);
            if (dialog == null) {
                return PromiseFactory2.reject(new IllegalStateException("The Trial period is unknown"));
            }
            return PromiseFactory2.resolve(dialog);
        } catch (Exception e) {
            return PromiseFactory2.reject(e);
        }
    }

    public static Promise requestTrialAccess(FragmentActivity activity) {
        return requestTrialAccess(activity, null);
    }

    /**
     * Requests a trial and drives its dialogs; a null trial manager rejects at once without any
     * UI. Otherwise a progress dialog shows while TrialManager.requestTrial runs: success shows
     * the restored or ended dialog, failure the retry dialog, cancellation a toast and CANCELED,
     * and the progress dialog closes in onFinally. The returned promise is the request itself.
     */
    public static Promise requestTrialAccess(FragmentActivity activity, ResultCallback2 callback) {
        TrialManager trialManager = Monetizer.getBillingState();
        if (trialManager == null) {
            return PromiseFactory2.reject(new IllegalStateException("The TrialManager is irretrievable or Null!"));
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(StringResources.checking_trial));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Each result passes through onTrialRequestResult, which logs the ads choice before
        // notifying the caller.
        ResultCallback2 resultCallback = result -> onTrialRequestResult(activity, callback, (PurchaseResult) result);
        Promise promise = trialManager.requestTrial()
                .onSuccess(info -> onTrialInfoLoaded(trialManager, activity, resultCallback, (TrialInfo) info))
                .onError(new Promise.PromiseListener<Throwable>() {
                    @Override
                    public void onPromise(Throwable error) {
                        PremiumDialogs.showTrialErrorDialog(activity, error, resultCallback);
                    }
                })
                .onCancel(unused -> onTrialRequestCanceled(activity, resultCallback, (Void) unused))
                .onFinally(new Promise.PromiseListener<Promise.PromiseResult>() {
                    @Override
                    public void onPromise(Promise.PromiseResult result) {
                        dialog.dismiss();
                    }
                });
        // Set after the promise exists because it cancels it; the dialog keeps the default
        // back-key cancel, so pressing back cancels the request while outside touches do not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                promise.cancel();
            }
        });
        return promise;
    }

    private static void onTrialRequestResult(FragmentActivity activity, ResultCallback2 callback, PurchaseResult result) {
        // Choosing continue-with-ads is logged as request_unlock_with_ads.
        if (result == PurchaseResult.RESTORED_TO_CONTINUE_WITH_ADS) {
            QcmMaker.getUserStorage().logBillingFrom("request_unlock_with_ads", activity);
        }
        if (callback != null) {
            callback.onComplete(result);
        }
    }

    private static void onTrialRequestCanceled(FragmentActivity activity, ResultCallback2 callback, Void unused) {
        ToastUtils.makeToastFromResource(activity, StringResources.operation_canceled, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.onComplete(PurchaseResult.CANCELED);
        }
    }

    /**
     * A premium trial shows the ended-premium dialog; otherwise more than 60000 ms since the trial
     * start gives the restored dialog with the repayment count, and anything within a minute the
     * trial-ended dialog. E.g. start 1000 and current time 31000 differ by 30000, which picks the
     * trial-ended dialog.
     */
    private static void onTrialInfoLoaded(TrialManager trialManager, FragmentActivity activity, ResultCallback2 callback, TrialInfo info) {
        if (trialManager.isPremiumTrial()) {
            showTrialRecoveredDialog(activity, 0, true, callback);
        } else {
            int repayment = trialManager.getRepaymentCount();
            long activationTime = trialManager.getStartTime();
            if (trialManager.getCurrentTime() - activationTime > 60000L) {
                showTrialRecoveredDialog(activity, repayment, false, callback);
            } else {
                createTrialEndedDialog(activity, info, callback);
            }
        }
    }

    /**
     * Internet-required dialog for features granted through ads. Buttons: turn on internet
     * (positive, opens connectivity settings), offline mode (negative) and go premium (neutral,
     * opens billing); message links open plan pages, settings or a purchase. When shown offline it
     * registers a restore callback that, on a successful restore, toasts and closes the dialog.
     */
    public static AlertDialogFragment2 createAdsBasedPremiumDialog(FragmentActivity activity, String productId, ParcelableValueHolder oc, String interpolation, Placement placement, String extra2) {
        Placement resolvedPlacement = placement == null ? Placement.AFTER : placement;

        boolean exclusivePremium = Monetizer.isStoreAvailable();

        String str = activity.getString(StringResources.feature_requires_internet);

        if (interpolation != null) {

            // Caller text is wrapped in an italic, coloured, parenthesised span that begins with a
            // closing font tag.
            String style = "</font> <font color='#CA892A'><i>(" + interpolation + "</i>)</font>";

            switch (resolvedPlacement) {

                case BEFORE:
                    // style always ends with a closing font tag, so BEFORE always puts a space
                    // between it and the message.
                    if (!(style.endsWith("\\s") || style.endsWith("<br/>")))
                        str = style + " " + str;
                    else
                        str = style + str;
                    break;
                case AFTER:
                    if (!(str.endsWith("\\s") || str.endsWith("<br/>")))
                        str += " ";
                    str = str + style;
                    break;
                case IN:
                    str = style;
                    break;
            }
        }

        str += "<br/><br/>";
        str += activity.getString(StringResources.ads_based_offline_info);
        // The buy-feature note is added only when a store is available.
        str += exclusivePremium ? "<br/><br/>" + activity.getString(StringResources.buy_feature_info) : "";

        String[] buttonTitles = new String[]{
                activity.getString(StringResources.turn_on_internet),
                activity.getString(StringResources.offline_mode),
                activity.getString(StringResources.go_premium)
        };

        // extra2 is appended without a separator when not empty.
        String amsg = !TextUtils.isEmpty(extra2) ? str + extra2 : str;

        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, LayoutIds.ic_offline,
                activity.getString(StringResources.internet_required_title),
                amsg,
                buttonTitles,
                result -> handleFeatureUnlockChoice(activity, (Integer) result));

        // Resolved once at build time for the page_sku=features link purchase.
        String id = SkuResolver.resolve(productId, oc);
        Runnable linkAction = () -> openConnectivitySettings(activity);
        Runnable linkActionCheck2 = () -> purchaseInApp(activity, id, dialog);

        // Shared by the button clicks and the ads_based_offline_mode link, which replays a
        // positive click and therefore opens the connectivity settings.
        final AlertDialogFragment2.ButtonClickListener linkActionAds = (d, which) -> handleUnlockChoice(linkAction, activity, dialog, d, which);
        dialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DrawableIds.dialog_text_small));

        dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkDialog.LinkType type, String action) {

                switch (action) {

                    case "#ads_based":
                        BillingProductActivity.startWithSku(activity, "ads");
                        break;
                    case "#turn_on":
                        linkAction.run();
                        break;
                    case "#paid_plan":
                        BillingProductActivity.start(activity);
                        break;
                    case "#ads_based_offline_mode":
                        linkActionAds.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        break;

                    default:
                        // Any action containing page_sku=features buys the resolved product
                        // in-app; other actions go to the app's link handler.
                        String at = "page_sku=features";
                        if (action.contains(at)) {

                            linkActionCheck2.run();
                            break;
                        }
                        QcmMaker.getLinkHandler().open(activity, action);
                        break;
                }
                // Every link, matched or not, dismisses the dialog afterwards.
                dialog.dismiss();
            }

            @Override
            public void onLongClick(String url) {

            }
        });
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        dialog.addButtonClickListener(linkActionAds);

        // The offline check runs when the dialog shows, so the restore callback is only registered
        // for a dialog displayed offline.
        dialog.setShowListener(di -> registerAdCallback(activity, dialog, di));
        return dialog;
    }

    /**
     * Online, starts the in-app purchase of the resolved sku; offline, shows the author dialog
     * with a call to dismissDialog as its action.
     */
    private static void purchaseInApp(FragmentActivity activity, String id, AlertDialogFragment2 d) {
        if (DeviceChecks.isNetworkAvailable(activity)) {
            PurchaseActivity.startWithCallbacks(activity, id, "inapp", null, null);
        } else {

            Runnable resultListener2 = () -> dismissDialog(d, activity);
            QcmDialogs.showAuthorDialogWithAction(activity, resultListener2);
        }
    }

    /**
     * Temporary-licence dialog used when premium points are on: buy (positive, with a store),
     * temporary licence (negative, starts the premium pass exchange) and go premium (neutral,
     * opens billing). The message states the licence cost from getTemporaryLicenceCost; with a
     * store the buy label gets the product price once it loads.
     */
    public static AlertDialogFragment2 createAdsUnlockDialog(FragmentActivity activity,
                                                             String featureId,
                                                             ParcelableValueHolder oc,
                                                             String interpolation,
                                                             Placement placement,
                                                             String extra2) {

        // When the feature is among the ads-granted names, the caller text gets a coloured
        // rewarded-on-ads tag; nothing is added when there is no caller text.
        if (interpolation != null && Monetizer.getMonetizationConfiguration().getAdsBasedFreeGrantedFeatureNames().contains(featureId))
            interpolation += "</font> <font color='#CA892A'><i>(" + activity.getString(StringResources.rewarded_on_ads) + "</i>)</font>";

        boolean exclusivePremium = Monetizer.isStoreAvailable();

        if (placement == null)
            placement = Placement.AFTER;

        String str = Monetizer.isPremiumExpired()
                ? "<font color=red>" + activity.getString(StringResources.premium_expired) + "</font>"
                : activity.getString(StringResources.temporary_licence_available);

        if (interpolation != null) {

            switch (placement) {

                case BEFORE:
                    // BEFORE appends the space to the caller text unless it ends in a br tag or a
                    // backslash followed by s, as createPremiumDialog does.
                    if (!(interpolation.endsWith("\\s") || interpolation.endsWith("<br/>")))
                        interpolation += " ";
                    str = interpolation + str;
                    break;
                case AFTER:
                    if (!(str.endsWith("\\s") || str.endsWith("<br/>")))
                        str += " ";
                    str = str + interpolation;
                    break;
                case IN:
                    str = interpolation;
                    break;
                default:
            }
        }

        // Read once so the message and the button show the same cost.
        int ac = getTemporaryLicenceCost();

        if (Monetizer.isPremiumExpired()) {
            str += "<br/><br/><i><u>" + activity.getString(StringResources.otherwise) + "</u></i>"
                    + ", " + activity.getString(StringResources.temporary_licence_cost_info, Integer.valueOf(ac)).toLowerCase();
        } else {
            str += "<br/><br/>" + activity.getString(StringResources.temporary_licence_cost_info, Integer.valueOf(ac));
        }

        if (exclusivePremium)
            str += "<br/><br/>" + activity.getString(StringResources.buy_feature_info);

        if (!TextUtils.isEmpty(extra2)) {
            str += extra2;
        }

        String[] buttonTitles = new String[]{
                exclusivePremium ? activity.getString(StringResources.buy) : null,
                activity.getString(StringResources.get_temporary_licence, Integer.valueOf(ac)),
                activity.getString(StringResources.go_premium)
        };

        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, LayoutIds.ic_licence,
                activity.getString(StringResources.ok),
                str,
                buttonTitles,
                result -> handleAdsUnlockResult(activity, (Integer) result));

        dialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DrawableIds.dialog_text_medium));
        dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkDialog.LinkType type, String action) {
                // Every link goes to the app's link handler and then dismisses the dialog.
                QcmMaker.getLinkHandler().open(activity, action);
                dialog.dismiss();
            }

            @Override
            public void onLongClick(String url) {

            }
        });
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        String finalId = SkuResolver.resolve(featureId, oc);

        // handlePremiumConfirm handles the buy click for this dialog, online or offline; the price
        // loaded on show only changes its label.
        dialog.addButtonClickListener((d, which) -> handlePremiumConfirm(activity, finalId, dialog, d, which));

        if (exclusivePremium)
            dialog.setShowListener(d -> purchaseOnShow(finalId, dialog, activity, d));

        return dialog;
    }

    /**
     * Positive buy: online, starts the in-app purchase; offline, the author dialog is shown with
     * an action that shows the feature dialog again.
     */
    private static void handlePremiumConfirm(FragmentActivity activity, String id, AlertDialogFragment2 featureDialog, AlertDialogFragment2 d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (DeviceChecks.isNetworkAvailable(activity)) {
                PurchaseActivity.startWithCallbacks(activity, id, "inapp", null, null);
            } else {
                QcmDialogs.showAuthorDialogWithAction(activity, () -> reshowDialog(featureDialog, activity));
            }
        }
    }

    /**
     * Loads the product only for its price; there is no error handler, so on failure the buy
     * button keeps its plain label.
     */
    private static void purchaseOnShow(String id, AlertDialogFragment2 dialog, FragmentActivity activity, DialogInterface di) {
        BillingProductManager.getInstance().createSingleOptionSource(id)
                .onSuccess(product -> showProductPrice(dialog, activity, (SkuProduct) product));
    }

    /**
     * Neutral opens billing and negative starts the premium pass exchange with its progress
     * dialog; positive is handled by handlePremiumConfirm.
     */
    private static void handleAdsUnlockResult(FragmentActivity activity, Integer which) {
        if (which.intValue() == DialogInterface.BUTTON_NEUTRAL) {
            Monetizer.openBillingProducts(activity);
        } else if (which.intValue() == DialogInterface.BUTTON_NEGATIVE) {
            showRegisteredAdsWait(activity);
        }
    }

    /**
     * Single-button callback: any choice opens the billing products.
     */
    private static void openPremiumScreen(FragmentActivity activity, Integer which) {
        Monetizer.openBillingProducts(activity);
    }

    /**
     * Licence expiry notice: the message combines the trial end date when the trial expired and
     * the expired-licence text when a last licence is known, plus purchase hints. A request-trial
     * button is offered only while no trial was used and the strategy grants trials on feature
     * use.
     */
    public static AlertDialogFragment2 createExpirationDialog(FragmentActivity activity) {
        LicenceManager licenceManager = LicenceManager.getInstance2();
        TrialManager trialManager = TrialManager.getInstance();
        Licence licence = licenceManager.getLastKnownLicence();
        boolean trialExpired = trialManager.isExpired();
        String message;
        // Neither an expired trial nor a known licence: only the no-active-licence text, without
        // the expiry or store hints.
        if (!trialExpired && licence == null) {
            message = activity.getString(StringResources.no_active_licence);
        } else {
            String details = "";
            if (trialExpired) {
                Date date = new Date(trialManager.getEndTime());
                details = "" + activity.getString(StringResources.trial_expired_on, new SimpleDateFormat("yyyy/MM/dd").format(date));
            }
            if (licence != null) {
                String licenceMessage = LicenceDialogs.getLicenceExpiredMessage(activity);
                if (!TextUtils.isEmpty(details)) {
                    // Two line breaks separate the trial part from the licence part only when both
                    // exist.
                    details = details + "<br/><br/>";
                }
                details = details + "<font color=\"#D6423F\">" + licenceMessage + "</font>";
            }
            message = details + "<br/><br/>" + activity.getString(StringResources.licence_expired_message);
            if (Monetizer.isStoreAvailable()) {
                message = message + " " + activity.getString(StringResources.buy_features_info);
            }
        }
        String[] buttons;
        ResultCallback2 callback;
        if (!Monetizer.hasUsedTrial() && Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE)) {
            buttons = new String[]{activity.getString(StringResources.request_trial), activity.getString(StringResources.go_premium)};
            // Positive asks for the trial info dialog and the other button opens billing, see
            // onAdsCheckResult.
            callback = choice -> onAdsCheckResult(activity, (Integer) choice);
        } else {
            buttons = new String[]{activity.getString(StringResources.go_premium)};
            callback = choice -> openPremiumScreen(activity, (Integer) choice);
        }
        AlertDialogFragment2 dialog = MessageDialog2.showDialog(activity, LayoutIds.ic_licence,
                activity.getString(StringResources.licence_expired_title), message, buttons, callback);
        dialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DrawableIds.dialog_text_large));
        dialog.setLinkClickListener(LicenceDialogs.createLinkClickListener(activity, dialog));
        dialog.setLockOrientation(true);
        dialog.setForceStackButtons(true);
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // The show listener resets the text to 15 sp, overriding the large size set above
                // once the dialog is visible.
                dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
            }
        });
        return dialog;
    }

    /**
     * Creates the feature summary dialog, hands it the used and denied feature lists and shows it
     * immediately.
     */
    public static FeatureSummaryDialog createFeatureSummaryDialog(FragmentActivity activity, List usedDeniedFeatures, List usedFeatures) {
        FeatureSummaryDialog dialog = new FeatureSummaryDialog();
        dialog.setUsedFeatures(usedFeatures);
        dialog.setDeniedFeatures(usedDeniedFeatures);
        dialog.showDialog(activity);
        return dialog;
    }

    /**
     * Adds the message, button labels and click handling to a shown summary dialog; the message is
     * written in the show listener from the list sizes.
     */
    public static FeatureSummaryDialog createFeatureSummaryDialogFull(FragmentActivity activity, List usedDeniedFeatures, List usedFeatures) {

        FeatureSummaryDialog dialog = createFeatureSummaryDialog(activity, usedDeniedFeatures, usedFeatures);

        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Null lists count as 0; e.g. 2 used of 5 denied gives a red 2/5, and with 0 used
                // only the info text is shown.
                int unlockerCount = usedFeatures == null ? 0 : usedFeatures.size();
                String featurePointMessage = unlockerCount + "/" + (usedDeniedFeatures == null ? 0 : usedDeniedFeatures.size());
                String msg = "";
                if (unlockerCount > 0) {
                    msg += activity.getString(StringResources.features_used_count, "<font color='red'>" + featurePointMessage + "</font>");
                    msg += activity.getString(StringResources.features_used_notice);
                }
                msg += activity.getString(StringResources.features_summary_info);
                dialog.getMessageView().setText(Html.fromHtml(msg));
            }
        });

        dialog.setPositiveButtonText(activity.getString(StringResources.unlock_features));
        dialog.setNeutralButtonText(activity.getString(StringResources.go_premium));
        dialog.clearLinkAction();
        dialog.setForceStackButtons(true);
        dialog.addButtonClickListener(new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 d, int which) {
                // Positive opens the features page; every other button, neutral included, opens
                // the general billing screen.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    BillingProductActivity.startWithSku(activity, "features");
                else BillingProductActivity.start(activity);
            }
        });

        return dialog;
    }

    /**
     * Returns a promise chained to the product source; its Triplet result is turned into the
     * summary dialog by buildFeatureSummaryDialog.
     */
    public static Promise loadFeatureSummaryDialog(FragmentActivity activity) {
        DeferredPromise promise = new DeferredPromise();
        promise.chain(BillingProductManager.getInstance().createProductSource(),
                (Decoder<AlertDialogFragment2, Triplet>) triplet -> buildFeatureSummaryDialog(activity, triplet));
        return promise;
    }

    private static AlertDialogFragment2 buildFeatureSummaryDialog(FragmentActivity activity, Triplet triplet) {
        // triplet.first is taken as the denied features and triplet.third as the used ones; more
        // than one used feature turns on multiple mode.
        FeatureSummaryDialog dialog = createFeatureSummaryDialogFull(activity, (List) triplet.first, (List) triplet.third);
        if (((List) triplet.third).size() > 1) {
            dialog.setMultipleMode(true);
        }
        return dialog;
    }

    public static Promise loadFeatureProductsDialog(FragmentActivity activity, FeatureAnalyzer.Report report) {
        Promise promise = BillingProductManager.getInstance().createProductSource();
        // The product source result is decoded into the product list dialog for the report.
        return new DecodingPromise(promise, (Decoder<AlertDialogFragment2, Triplet>) triplet -> buildFeatureProductsDialog(report, activity, triplet));
    }

    /**
     * The premium-feature flow for a quiz that uses features this install has not unlocked: the
     * products unlocking the features the check found are offered for purchase. Each issue of the
     * check is a feature usage (its severity is the usage type; for a question type, the type
     * checked is the value). Settles once the list is closed; fails when the products cannot be
     * loaded.
     */
    public static Promise createFeaturePromise(FragmentActivity activity, QcmCertificateChecks.ValidationException exception) {
        List<FeatureAnalyzer.Usage> usages = new ArrayList<>();
        for (QcmCertificateChecks.ValidationIssue issue : exception.getIssues()) {
            int type = issue.getSeverity();
            usages.add(new FeatureAnalyzer.Usage(type, type == FeatureAnalyzer.TYPE_QCM_TYPE ? issue.subject : issue.value));
        }
        // Resolved with the dialog when it is dismissed, so callers wait for the user; rejected
        // when the products fail to load.
        DeferredPromise promise = new DeferredPromise();
        loadFeatureProductsDialog(activity, new FeatureAnalyzer.Report(usages))
                .onSuccess(dialog -> showFeatureProducts(activity, (AlertDialogFragment2) dialog, promise))
                .onError(error -> promise.reject((Throwable) error));
        return promise;
    }

    private static void showFeatureProducts(FragmentActivity activity, AlertDialogFragment2 dialog, DeferredPromise promise) {
        // The dismiss listener is attached before showing so no dismissal is missed.
        dialog.addDismissListener(di -> promise.resolve(dialog));
        dialog.showDialog(activity);
    }

    private static AlertDialogFragment2 buildFeatureProductsDialog(FeatureAnalyzer.Report report, FragmentActivity activity, Triplet triplet) {
        // triplet.first is filtered down to the products matching the report, and the picker's
        // overlay is turned off.
        return createProductListDialog(activity, filterFeatureProducts(report, (List) triplet.first)).setOverlayVisible(false);
    }

    // keeps the feature products matching the features used in the report
    private static List filterFeatureProducts(FeatureAnalyzer.Report report, List products) {
        List matched = new ArrayList<>();
        List skus = new ArrayList<>();
        String key = null;
        for (FeatureAnalyzer.Usage usage : (List<FeatureAnalyzer.Usage>) report.getItems()) {
            switch (usage.getType()) {
                case 1:
                    // A question-type usage without a value yields no sku.
                    if (usage.value == null) {
                        key = null;
                        break;
                    }
                    // Question types map to qcm_type_ plus the value, e.g. value 3 gives
                    // feature_access_qcm_type_3 after the prefix below.
                    key = "qcm_type_" + usage.value;
                    break;
                case 2:
                    key = "edit_ambiance_soundtrack";
                    break;
                case 4:
                // Types 4 and 5 map to the same feature, so both lead to one product.
                case 5:
                    key = "proposals_randomization";
                    break;
                case 6:
                    key = "proposal_input_help";
                    break;
                case 7:
                    key = "proposal_case_sensitiveness";
                    break;
                case 8:
                    key = "qcm_proposal_media_images";
                    break;
                case 9:
                    key = "qcm_proposal_media_sounds";
                    break;
                case 10:
                    key = "answer_eval_type";
                    break;
                default:
                    break;
            }
            if (key != null) {
                key = "feature_access_" + key;
                skus.add(key);
            }
        }
        List added = new ArrayList<>();
        // Products come out in report order; the added list keeps a sku from matching twice, e.g.
        // usages of types 4 and 5 give one randomization product.
        for (String sku : (List<String>) skus) {
            for (PremiumFeatureProduct product : (List<PremiumFeatureProduct>) products) {
                if (Objects.equals(sku, product.getSku()) && !added.contains(sku)) {
                    added.add(sku);
                    matched.add(product);
                }
            }
        }
        return matched;
    }

    /**
     * Product picker for the given products with a go-premium button; a close text is passed only
     * when more than two products are listed. Picking an item starts its purchase, and a positive
     * click opens the billing products.
     */
    public static ProductPickerDialog createProductListDialog(FragmentActivity activity, List products) {
        final ProductPickerDialog ppd = ProductPickerDialog.create(activity,
                products, LayoutIds.ic_products,
                activity.getString(StringResources.products_title),
                activity.getString(StringResources.products_message),
                null,
                null);
        ppd.setNegativeButton(activity.getString(StringResources.go_premium),
                products.size() > 2 ? activity.getString(StringResources.close) : null);

        ppd.setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DrawableIds.dialog_text_list));
        ppd.clearLinkAction();
        ppd.setLockOrientation(true);
        ppd.setSecondaryLayout(true);

        ppd.addButtonClickListener((d, w) -> openBillingOnConfirm(activity, d, w));

        ppd.setItemSelectedListener((p, w) -> launchPurchase(activity, ppd, (SkuItem) p, w));

        return ppd;
    }

    public static AlertDialogFragment2 createProductDialog(FragmentActivity activity, SkuItem item) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ToastUtils.makeToastFromResource(activity, StringResources.please_wait, Toast.LENGTH_LONG).show();

                // Starts the subscription flow for the item's sku and type right after the
                // please-wait toast.
                BillingManager.getInstance().launchSubscriptionFlow(activity, item.getSku(), item.getSkuType(), new BillingManager.PurchaseCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResponse(int response) {

                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }

                    @Override
                    public void onCanceled() {

                    }

                    @Override
                    public void onBillingError(BillingManager.BillingException e) {

                    }

                    @Override
                    public void onError(Throwable error) {
                        onBillingError((BillingManager.BillingException) error);
                    }

                    @Override
                    public void onSuccess(Object purchase) {

                    }
                });

            }
        };

        return createProductPromptDialog(activity, item, new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 dialog, int which) {
                // Only the positive subscribe button starts the flow; close does nothing here.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    runnable.run();
            }
        });
    }

    /**
     * Message dialog describing the item with subscribe and close buttons; the caller's listener
     * handles both. Without an icon URI the overlay is hidden.
     */
    public static AlertDialogFragment2 createProductPromptDialog(FragmentActivity activity,
                                                                 SkuItem item,
                                                                 AlertDialogFragment2.ButtonClickListener cl) {
        AlertDialogFragment2 sps = DialogUtils.buildMessageDialog(activity,
                item.getIconUri(),
                item.getTitle(),
                item.getDescription(),
                new String[]{
                        activity.getString(StringResources.subscribe),
                        activity.getString(StringResources.close)
                }, cl);

        if (TextUtils.isEmpty(item.getIconUri())) {
            sps.setOverlayVisible(false);
        }

        return sps;

    }

    // ---- added with the billing screens ---------------------------------------------------

    /**
     * Shows the details of the licence (plan, expiry, days left).
     */
    public static AlertDialogFragment2 showLicenceDetails(FragmentActivity activity, Entitlement licence) {
        // Builds the licence dialog from LicenceDialogs and shows it right away, returning it for
        // further setup.
        AlertDialogFragment2 dialog = LicenceDialogs.createLicenceDialog(activity, licence);
        dialog.showDialog(activity);
        return dialog;
    }

    /**
     * The time left, e.g. "2d 3h 15m". The flags pick the units shown: 0x10 days, 0x4 hours,
     * 0x1 minutes (0x15 all three); the largest unit picked holds what the smaller ones leave out.
     * Nothing picked shows minutes.
     */
    public static String formatRemaining(Context context, long millis, int flags) {
        // Flags with none of the three unit bits, e.g. 0x8, are treated as minutes only.
        if ((flags & 0x15) == 0)
            flags = 0x1;
        // Negative durations count as zero.
        long remaining = Math.max(0, millis);
        StringBuilder text = new StringBuilder();
        if ((flags & 0x10) != 0) {
            long days = TimeUnit.MILLISECONDS.toDays(remaining);
            remaining -= TimeUnit.DAYS.toMillis(days);
            // Zero days are skipped unless days is the only unit picked, so 0x10 with under a day
            // still shows 0 days.
            if (days > 0 || (flags & 0x5) == 0)
                text.append(context.getString(com.solrozo.qcm.maker.R.string.duration_days_short, days));
        }
        if ((flags & 0x4) != 0) {
            long hours = TimeUnit.MILLISECONDS.toHours(remaining);
            remaining -= TimeUnit.HOURS.toMillis(hours);
            // Hours are shown when non-zero, when days were printed before them, or when minutes
            // are not picked. E.g. 184500000 ms with 0x15 gives 2 days, 3 hours, 15 minutes; with
            // 0x5 it gives 51 hours and 15 minutes because no days absorb them.
            if (hours > 0 || text.length() > 0 || (flags & 0x1) == 0)
                text.append(text.length() > 0 ? " " : "").append(context.getString(com.solrozo.qcm.maker.R.string.duration_hours_short, hours));
        }
        if ((flags & 0x1) != 0) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
            // Minutes are always printed when picked, even 0, and the remainder below a minute is
            // dropped.
            text.append(text.length() > 0 ? " " : "").append(context.getString(com.solrozo.qcm.maker.R.string.duration_minutes_short, minutes));
        }
        return text.toString();
    }

    /**
     * Shows the user's premium points: the balance and how points are earned and spent. With
     * watchAd the positive button shows a rewarded ad (enabled once one is loaded); with
     * goPremium the negative button opens the store. A close button is always there.
     */
    public static AlertDialogFragment2 createPointsDetails(FragmentActivity activity, boolean watchAd, boolean goPremium) {
        // The balance is truncated to int for the text.
        int points = (int) Monetizer.getRemainingPremiumPoints();
        String message = activity.getString(com.solrozo.qcm.maker.R.string.points_details_balance, points)
                + "\n\n" + activity.getString(com.solrozo.qcm.maker.R.string.points_details_usage);
        List<String> buttons = new ArrayList<>();
        // The first slot is watch ad or close; go premium is added as the second button, which the
        // callback treats as BUTTON_NEGATIVE.
        buttons.add(watchAd ? activity.getString(StringResources.watch_ad) : activity.getString(StringResources.close));
        if (goPremium)
            buttons.add(activity.getString(StringResources.go_premium));
        AlertDialogFragment2 dialog = MessageDialog2.showWithButtons(activity, activity.getString(StringResources.premium_points),
                message, buttons.toArray(new String[0]), new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {
                        if (goPremium && choice.intValue() == DialogInterface.BUTTON_NEGATIVE)
                            Monetizer.openBillingProducts(activity);
                    }
                });
        // Only the watch-ad variant disables the first button and waits for an ad; the close
        // variant leaves it active.
        if (watchAd) {
            dialog.setShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    awaitRewardedAd(dialog, activity, message, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
        return dialog;
    }

    /**
     * Shows the premium features the user owns among all those sold (e.g. "2 of 5"), each by its
     * title; a button opens the features page to buy more.
     */
    public static AlertDialogFragment2 showFeaturesPurchase(FragmentActivity activity, List allProducts, List purchased) {
        StringBuilder owned = new StringBuilder();
        // Each purchased item becomes a bulleted line; non-SkuItem entries are shown through
        // String.valueOf.
        for (Object product : purchased) {
            owned.append("<br/>&#8226; ").append(product instanceof SkuItem ? ((SkuItem) product).getTitle() : String.valueOf(product));
        }
        // With allProducts null the total equals the purchased count, e.g. 3 purchased gives the
        // counts 3 and 3.
        String message = activity.getString(com.solrozo.qcm.maker.R.string.features_owned_count, purchased.size(),
                allProducts == null ? purchased.size() : allProducts.size()) + "<br/>" + owned;
        return MessageDialog2.showDialog(activity, LayoutIds.ic_products,
                activity.getString(com.solrozo.qcm.maker.R.string.features_owned_title), message,
                new String[]{activity.getString(StringResources.unlock_features), activity.getString(StringResources.close)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // A null choice is ignored; only the positive button opens the features
                        // page.
                        if (which != null && which == DialogInterface.BUTTON_POSITIVE)
                            BillingProductActivity.startWithSku(activity, "features");
                    }
                });
    }
}
