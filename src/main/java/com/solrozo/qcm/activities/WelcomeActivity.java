/*
 * Full-screen welcome screen that shows trial or licence status and sends the user onward from it.
 * The static shouldLaunch runs before the screen exists and either starts it, schedules an expired
 * or expiring licence dialog on the default activity, or schedules reward suggestions. Once
 * created, the activity fills its views through updateViews and, after the engine initializer
 * resolves, registers with the billing and licence managers so it can react to purchases and
 * licence changes. Button handlers branch on trial state into limitation, upsell, recovered-trial
 * or error dialogs, most ending in finishToHome, which stamps the continuation time that
 * shouldLaunch later reads from the same class-named CacheStore.
 */
package com.solrozo.qcm.activities;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;
import app.dialogs2.QcmDialogs;
import app.feedback.FeedbackManager;
import app.io2.AppUtils;
import app.io2.ParcelableValueHolder;
import toolkit.TextStyleUtils;
import callbacks.ResultCallback2;
import promise.Promise;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;
import res.ViewIds;
import links.LinkDialog;
import events.EventBus;
import links.JobScheduler;
import toolkit.EventData;
import tips.TipView;
import com.android.billingclient.api.BillingClientStateListener;
import data.DataManager;
import cache.CacheStore;
import device.DeviceUtils;
import licence.LicenceUtils;
import com.google.firebase.FirebaseApp;
import premium.dialogs.PremiumDialogs;
import premium.PremiumHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ClockTamperDialogs;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.TrialInfo;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.solrozo.qcm.utils.ShareHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import com.android.billingclient.api.BillingResult;

/**
 * The billing-state, purchase-result and licence-change callbacks are registered in loadLicence
 * and unregistered in onDestroy.
 */
public class WelcomeActivity extends AppCompatActivity implements BillingClientStateListener, BillingManager.ResultListener2, LicenceManager.LicenceListener {
    /**
     * Stays null until loadLicence runs after the engine initializer resolves, which is why
     * onDestroy null-checks it and licenceManager.
     */
    BillingManager billing;
    TextView copyrightView;
    Button continueButton, secondaryButton;
    LicenceManager licenceManager;
    /**
     * Result of shouldShowTrialOptions taken once in onCreate; it picks the ads-oriented button
     * texts and dialog branches everywhere else and is only recomputed when the activity is
     * recreated.
     */
    boolean withAds = false;
    TrialManager trialManager;
    TextView infoView,
            trialInfoView,
            termsView;

    /**
     * Reason 0 is the same as no reason, since onCreate reads a missing extra as 0 and only reason
     * 1 changes the secondary button text.
     */
    public static final void launch(Activity activity) {
        launchWithReason(activity, 0);
    }

    /**
     * A null reason leaves the "start_reason" extra unset.
     */
    public static final void launchWithReason(Activity activity, Integer reason) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        if (reason != null)
            intent.putExtra("start_reason", (int) reason);
        activity.startActivity(intent);
    }

    /**
     * Returns true only when it has just started the screen itself; false covers both "nothing to
     * do" and "a notification dialog was scheduled instead". Checks run in order: the force-start
     * flag, then licence expiry notices, then trial refresh timing, then reward suggestions.
     */
    public static final boolean shouldLaunch(Activity activity) {
        if (!Monetizer.isWelcomeScreenEnabled()) return false;
        CacheStore store = DataManager.getStore(WelcomeActivity.class.getSimpleName());
        // The forced start is skipped for premium users and active licences; the flag is not
        // cleared here but in finishAndOpen or shouldForceStartNextTime.
        if (store != null && store.getBoolean("should_force_start_next_time", false)
                && !Monetizer.isPremium() && !Monetizer.hasActiveLicence()) {
            launch(activity);
            return true;
        }

        QcmMaker make = QcmMaker.getInstance();
        TrialManager trialManager = make.getMonetizationManager();
        // licence is the currently valid entitlement and may be null; lastKnow is the most recent
        // one seen, and notices are keyed on its expiresAt.
        Entitlement licence = LicenceManager.getInstance2().getValidLicence();
        Entitlement lastKnow = LicenceManager.getInstance2().getLastKnownLicence();
        if (lastKnow != null) {
            long expireRemaining = lastKnow.getDuration(TimeUnit.DAYS);
            if (expireRemaining > 1) {
                String enId;
                // No valid licence means the "arrived" notice; an auto-renewing subscription
                // within four days of renewal gets none; otherwise the "today" notice fires at
                // zero days left and the "few days" notice at 1 to 3 days left for licences of 7
                // days or more. Example: a 30-day licence with 2 days left gives e = 2 and
                // expireRemaining = 30, so the few-days id is chosen.
                if (licence == null) {
                    enId = "last_licence_expiration_date_notification_arrived";
                } else if (licence.isSubscription() && licence.getTimeBeforeRenewal(TimeUnit.DAYS) <= 4
                        && licence.autoRenewal) {
                    enId = null;
                } else {
                    long e = licence.getRemainingTime(TimeUnit.DAYS);
                    if (e <= 0)
                        enId = "last_licence_expiration_date_notification_today";
                    else if (e <= 3 && expireRemaining >= 7)
                        enId = "last_licence_expiration_date_notification_few_days";
                    else
                        enId = null;
                }
                // Each notice id stores the expiresAt it was last shown for, so it appears once
                // per expiry; the default -1 lets the first one through and a licence with a later
                // expiresAt re-arms it.
                if (enId != null && store.getLong(enId, -1) < lastKnow.expiresAt) {
                    FeedbackManager fbkManager = FeedbackManager.getInstance();
                    if (fbkManager.isEnabled()) {
                        fbkManager.stop();
                    }
                    if (Monetizer.isAdsEnabled() && LicenceUtils.isTrialLike(lastKnow)) {
                        Monetizer.postponeAds(420000, false);
                    }
                    // Effectively final copy needed for capture by the lambda below.
                    String finalEnId = enId;
                    // The dialog is deferred 800 in delayed mode onto the default activity class;
                    // the marker is written only when that activity is a FragmentActivity, so
                    // another host leaves the notice pending for the next check.
                    JobScheduler.scheduleFor(QcmMaker.getInstance(), QcmMaker.getDefaultActivityClass(),
                            (Activity activity1, int task) -> {
                                if (activity1 instanceof FragmentActivity) {
                                    store.putLong(finalEnId, lastKnow.expiresAt);
                                    switch (finalEnId) {
                                        case "last_licence_expiration_date_notification_arrived":
                                            // Re-enables the limitation dialog that the user may
                                            // have hidden, so it can appear again after expiry.
                                            PremiumHelper.showExpiredDialog((FragmentActivity) activity1, lastKnow);
                                            DialogUtils.setDialogHidden("warning_limitation_dialog", false);
                                            QcmMaker.getUserStorage().logSimpleEvent("licence_unavailable");
                                            break;
                                        case "last_licence_expiration_date_notification_few_days":
                                        case "last_licence_expiration_date_notification_today":
                                            PremiumHelper.showExpiringDialog((FragmentActivity) activity1, licence);
                                            QcmMaker.getUserStorage().logSimpleEvent("licence_expire_few_days");
                                            break;
                                    }
                                }
                            }, JobScheduler.MODE_DELAYED, 800);
                    // A scheduled notice suppresses the welcome screen for this start; the caller
                    // carries on normally.
                    return false;
                }
            }
        }
        // Only assigned inside the condition below when the earlier alternatives short-circuit to
        // it.
        long sinceContinuation;
        // Trial requests must be on, and then any of: no trial manager or info, no stored
        // continuation time (the difference is then about zero), a gap longer than the threshold,
        // or trial options to show. The threshold is 180000 ms when the trial is expired or has
        // one day or less left, else the trial's refresh interval; e.g. an expired trial last
        // continued 240000 ms ago qualifies. shouldShowTrialOptions is evaluated last and can
        // write a preference.
        if ((Monetizer.isTrialRequestEnabled() || Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START))
                && (trialManager == null || !trialManager.hasInfo()
                || (sinceContinuation = getTimeSinceLastContinuation()) == 0
                || sinceContinuation > (trialManager.isExpired() || trialManager.hasInfo() && trialManager.getRemainingDays() <= 1 ?
                180000 : trialManager.getInfo().getRefreshIntervalMillis())
                || shouldShowTrialOptions())) {
            // Even then the screen starts only under the request-on-start strategy, a dismissed
            // suggestion, or a still showable limitation dialog, and never for premium, subscribed
            // or actively licensed users.
            if (Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START) || Monetizer.isSuggestionDismissed() ||
                    DialogUtils.isDialogShowable("warning_limitation_dialog")) {
                if (!Monetizer.isPremium() && !Monetizer.isSubscribed() && !Monetizer.hasActiveLicence()) {
                    launch(activity);
                    return true;
                }
            }
        } else if (Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE) && Monetizer.isAdsEnabled() &&
                DataManager.getUptime(TimeUnit.MINUTES) < 7
                && (store == null || !store.contains("receive_ignore_trial_on_use_ads_truce")) && !Monetizer.hasAdsTruce()) {
            Monetizer.scheduleRewardSuggestions(new String[]{
                            "edit_saving", "edit_cancellation", "premium_feature_used"
                    }, 420000,
                    () -> {
                        if (store != null) {
                            // Stamping this key stops the branch from scheduling again on later
                            // starts.
                            store.putLong("receive_ignore_trial_on_use_ads_truce", System.currentTimeMillis());
                        }
                    });
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets a "close_self" event naming this class finish the screen; onDestroy unregisters the
        // same listener.
        EventBus.getInstance().register(closeSelfListener, "close_self");
        // Window features must be requested before setContentView.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(StyleIds.x);

        copyrightView = this.findViewById(ViewIds.p4);
        infoView = this.findViewById(ViewIds.i4);
        trialInfoView = findViewById(ViewIds.R4);
        termsView = findViewById(ViewIds.S4);
        continueButton = findViewById(ViewIds.l1);
        secondaryButton = findViewById(ViewIds.v1);
        trialManager = QcmMaker.getInstance().getMonetizationManager();
        // Evaluated once per activity instance; shouldShowTrialOptions may set the
        // enforcement-cancel preference as a side effect.
        withAds = shouldShowTrialOptions();
        // The secondary text changes for reason 1 or an expired trial; the ads-oriented text only
        // for an expired trial with withAds.
        if (getIntent().getIntExtra("start_reason", 0) == 1
                || trialManager != null && trialManager.isExpired()) {
            int id = StringIds.n2;
            if (trialManager != null && trialManager.isExpired() && withAds)
                id = StringIds.W1;
            secondaryButton.setText(id);
        }
        infoView.setText(Html.fromHtml(getString(StringIds.li)));
        infoView.setMovementMethod(new LinkMovementMethod());
        termsView.setVisibility(Monetizer.isTermsNoticeEnabled() ? View.VISIBLE : View.GONE);
        // Without trial info the duration comes from TrialInfo or from remote config; a
        // non-positive config value triggers a fetch whose success updates the text only if it
        // yields a positive count, while the fallback text shows meanwhile.
        if (trialManager == null || !trialManager.hasInfo()) {
            int duration = 0;
            TrialInfo info = trialManager.getInfo();
            if (info != null) {
                duration = info.getTrialDurationDays();
            } else {
                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance());
                duration = (int) remoteConfig.getLong(AppLinkUtils.base64Decode("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
                if (duration <= 0)
                    remoteConfig.fetchAndActivate().addOnSuccessListener(WelcomeActivity.this, (b) -> {
                        int newDuration = (int) remoteConfig.getLong(AppLinkUtils.base64Decode("dHJpYWxfaW5mb19kdXJhdGlvbl9kYXlz"));
                        if (newDuration > 0)
                            trialInfoView.setText(Html.fromHtml(getString(StringIds.nh, getResources().getQuantityString(ColorIds.c, newDuration, newDuration))));
                    });
            }
            // Quantity string for the day count, e.g. the plural form with 14 when duration is 14;
            // zero falls back to a generic text.
            String val1 = (duration > 0 ? getResources().getQuantityString(ColorIds.c,
                    duration, duration) : getResources().getString(StringIds.ah));
            String template = getString(StringIds.nh, val1);
            trialInfoView.setText(Html.fromHtml(template));
            // The filter excludes splash, home, billing and this screen; removal is handed to
            // JobScheduler keyed to WelcomeActivity in default mode.
            Monetizer.ActivityFilter activityFilter = WelcomeActivity::isEligibleActivity;
            Monetizer.addActivityFilter(activityFilter);
            JobScheduler.scheduleActivity(this.getApplication(), WelcomeActivity.class,
                    (Activity activity, int i) -> removeLicenceListener(activityFilter, activity, i),
                    JobScheduler.MODE_DEFAULT);
        }
        trialInfoView.setMovementMethod(new LinkMovementMethod());
        termsView.setText(Html.fromHtml(getString(StringIds.Sh) + ", " + getString(StringIds.mi).toLowerCase()));
        // The "more_licence_info" link opens licence details; every other link opens the billing
        // screen at the "ads" product.
        termsView.setMovementMethod(new LinkDialog(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, LinkDialog.LinkType t, String ref) {
                if (Objects.equals(ref, "more_licence_info"))
                    PremiumHelper.openLicenceInfo(WelcomeActivity.this);
                else
                    BillingProductActivity.startWithSku(WelcomeActivity.this, "ads");
            }

            @Override
            public void onLongClick(String ref) {

            }
        }, this));

        // Records when the screen was last shown under key_last_display_time.
        CacheStore store = getPreferences();
        store.putLong("key_last_display_time", System.currentTimeMillis());
        // Must run after the views are found and trialManager is set, since updateViews
        // dereferences both.
        updateViews();
        // Clicking the tip shares the device id as text after a 1000 ms delay, preceded by a
        // toast; nothing happens when TrialManager has no instance.
        TipView.show(findViewById(ViewIds.d1), 7, "Your device id is ready for sharing", new TipView.TipListener() {
            @Override
            public void onTipClicked(View v) {
                TrialManager manager = TrialManager.getInstance();
                if (manager != null)
                    QcmMaker.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WelcomeActivity.this, StringIds.Tc, Toast.LENGTH_SHORT).show();
                            ShareHelper.shareText(WelcomeActivity.this,
                                    "Device id",
                                    "My device Id",
                                    "there is my device id for QcmMaker professional",
                                    manager.getDeviceId(WelcomeActivity.this));
                        }
                    }, 1000);
            }
        });
        // This tip starts a trial sync through TrialRefreshListener, which ends by recreating this
        // activity.
        TipView.show(copyrightView, 7, "Your trial information will be refreshed.", new TrialRefreshListener(this));

        // Billing and licence listeners attach only once the engine is ready; until then billing
        // and licenceManager are null.
        QcmMaker.getInstance().getEngineInitializer().thenOn((e) -> {
            loadLicence(e);
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration from onCreate and loadLicence; the null checks cover a destroy
        // before the initializer resolved.
        super.onDestroy();
        EventBus.getInstance().unregister(closeSelfListener);
        if (billing != null) {
            billing.removeBillingStateListener(this);
            billing.removeResultListener(this);
        }
        if (licenceManager != null)
            licenceManager.removeChangeListener(this);
    }

    public void onPremiumButtonClicked(View view) {
        BillingProductActivity.start(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The clock check reruns each time the screen becomes visible; its result is ignored here.
        ensureMakerReady();
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    @Override
    public void onResult(BillingManager.PurchaseInfo event) {
        if (!isFinishing())
            this.finish();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {

    }

    public void onActivationButtonClicked(View view) {
        // A default-target entitlement sends the user home; any other target recreates the screen
        // to show the new state.
        PremiumHelper.requestInAppReview(this, new ResultCallback2<Entitlement>() {
            @Override
            public void onComplete(Entitlement entitlement) {
                if (Objects.equals(entitlement.target, Entitlement.DEFAULT_TARGET))
                    finishToHome();
                else
                    WelcomeActivity.this.recreate();
            }
        });
    }

    /**
     * With trial info: an active trial goes home; an expired one without withAds goes home only if
     * the limitation dialog could not be shown (hasLimitationDialog shows it); an expired one with
     * withAds shows the upsell, or first a three-button dialog when Play is not ready and
     * suggestions were not dismissed. Without info it syncs under a progress dialog when Play is
     * ready, else asks to retry.
     */
    public void onContinueEvalButtonClicked(View view) {
        if (trialManager.hasInfo()) {
            if (trialManager.isExpired()) {
                if (withAds) {
                    if (!DeviceUtils.isPlayReady(this) && !Monetizer.isSuggestionDismissed()) {
                        // Positive retries this method, negative goes home unless the limitation
                        // dialog appears, through onContinueDialogResult.
                        DialogUtils.createSimpleMessageDialog(this, null, null)
                                .setPositiveButtonText(getString(StringIds.E1))
                                .setNegativeButtonText(getString(StringIds.D))
                                .setNeutralButtonText(getString(StringIds.a))
                                .setMessage(getString(StringIds.x4) + "\n\n" + getString(StringIds.Qc))
                                .addButtonClickListener((dialog, which) -> onContinueDialogResult(view, dialog, which));
                    } else {
                        QcmMaker.getUserStorage().logBillingFrom("request_continue_with_ads", this);
                        showPremiumDialog();
                    }
                } else if (!hasLimitationDialog()) {
                    finishToHome();
                }
            } else {
                finishToHome();
            }
        } else if (DeviceUtils.isPlayReady(this))
            refreshLicenceWithProgress();
        else
            showContinueEvalDialog();
    }

    @Override
    public void onLicenceChanged(Entitlement entitlement) {
        if (entitlement != null) {
            if (Objects.equals(entitlement.type, "trial")) {
                updateViews();
                Snackbar.make(continueButton, entitlement.isExpired() ? StringIds.Ch : StringIds.rn, Snackbar.LENGTH_SHORT).show();
            } else if (!entitlement.isExpired() && !entitlement.isSubscription()) {
                Runnable runnable = this::showActivationOrContinue;
                if (Objects.equals(entitlement.type, "rewarded")) {
                    JobScheduler.scheduleActivity(getApplication(), WelcomeActivity.class,
                            (Activity activity, int mode) -> runAction(runnable, activity, mode),
                            JobScheduler.MODE_REWARDED);
                } else
                    runnable.run();
            }
        }
    }

    /**
     * True when the dialog was built; a null dialog means it was not shown.
     */
    private boolean showLimitationDialog(boolean forcePlan) {
        return buildLimitationDialog(forcePlan) != null;
    }

    /**
     * Returns the upsell dialog or null; a payment result of state 255 sends the user home.
     */
    private AlertDialogFragment2 showPremiumDialog() {
        AlertDialogFragment2 dialog = PremiumDialogs.createUpsellDialog(this, result -> onPaymentResult((Promise.PromiseResult) result), true);
        // The neutral "back to limited mode" button is added only for purchased users without an
        // ads licence who must activate ads and have not dismissed suggestions.
        if (dialog != null && !Monetizer.isSuggestionDismissed() && !Monetizer.isAdsLicence()
                && Monetizer.isTrialAdsActivationRequired() && Monetizer.isPurchased()) {
            dialog
                    .setNeutralButtonText(getString(StringIds.n))
                    .addButtonClickListener(this::onBackToLimitedMode);
        }
        return dialog;
    }

    private void showContinueEvalDialog() {
        // The positive button re-enters onContinueEvalButtonClicked, which can bring this dialog
        // back if Play is still not ready.
        DialogUtils.buildMessageDialog(this,
                LayoutIds.C0,
                getString(StringIds.Ij),
                getString(StringIds.t8),
                new String[]{getString(StringIds.E1), getString(StringIds.a)},
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            WelcomeActivity.this.onContinueEvalButtonClicked(continueButton);
                    }
                });
    }

    private void showErrorDialog(Throwable e) {
        // A TrialException picks the expiry message; any other throwable the generic one, with the
        // same retry behaviour.
        boolean expired = e instanceof TrialManager.TrialException;
        String title = getString(StringIds.Bp);
        String msg = getString(expired ? StringIds.u8 : StringIds.nf);
        DialogUtils.buildMessageDialog(this,
                LayoutIds.A0,
                title,
                msg,
                new String[]{getString(StringIds.E1), getString(StringIds.a)},
                new AlertDialogFragment2.ButtonClickListener() {
                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            WelcomeActivity.this.onContinueEvalButtonClicked(continueButton);
                    }
                });
    }

    private void showPremiumTrialDialog(TrialInfo info) {
        int remaining = 0;
        if (info != null) {
            remaining = info.getTrialDurationDays();
        }
        // More than one day uses the dated message with the trial end date; 0 or 1 day, including
        // null info, uses the plain message, so info is only dereferenced when non-null.
        String info0 = (remaining > 1 ? getString(StringIds.af,
                remaining,
                AppUtils.formatDate(info.getTrialEndMillis(), null)) : getString(StringIds.Ze));

        info0 += " " + getString(StringResources.trial_features_open) + "<br/><br/>" + getString(StringResources.trial_plans_link);
        WelcomeActivity a = this;
        DialogUtils.buildMessageDialog(this,
                LayoutIds.g, getString(StringIds.Nn),
                info0,
                new String[]{getString(StringIds.s0)},
                new AlertDialogFragment2.ButtonClickListener() {

                    @Override
                    public void onClick(AlertDialogFragment2 dialog, int which) {
                        // Confirming records the screen, requests reward suggestions for the three
                        // events, then checks whether a companion package needs updating.
                        QcmMaker.getUserStorage().trackScreen(a);
                        Monetizer.requestRewardSuggestion("premium_feature_used", "edit_saving", "edit_cancellation");
                        boolean upgradeRequired = false;
                        try {
                            // The companion package and its minimum versionCode depend on the app
                            // signature; a missing package is logged and treated as needing no
                            // upgrade.
                            if (QcmMaker.isStandardSignature()) {
                                if (WelcomeActivity.this.getPackageManager().getPackageInfo("com.solrozo.qcm.maker", 0).versionCode < 150)
                                    upgradeRequired = true;
                            } else if (WelcomeActivity.this.getPackageManager().getPackageInfo("com.quasatro.qcm.maker", 0).versionCode < 65)
                                upgradeRequired = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // An outdated companion with the workspace enabled replaces this screen
                        // with the update screen; otherwise the user goes home.
                        if (upgradeRequired && QcmMaker.getWorkspace().isEnabled()) {
                            UpdateWelcomeV2Activity.start(WelcomeActivity.this);
                            WelcomeActivity.this.finish();
                        } else {
                            finishToHome();
                        }
                    }

                }).setForceStackButtons(true)
                .setLinkClickListener(new LinkDialog.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String link, LinkDialog.LinkType linkType, String ref) {
                        // Any link in the intro text shows a toast and opens the billing products.
                        ToastUtils.makeToastFromResource(a, StringIds.Tc, Toast.LENGTH_LONG).show();
                        Monetizer.openBillingProducts(a);
                    }

                    @Override
                    public void onLongClick(String ref) {

                    }
                })
                .setIconPadding(25)
                .setCancelable(false);
    }

    /**
     * Reports a trial restored by sync: expired trials get a highlighted limitation sentence,
     * active ones the remaining day count or a fallback text at zero; the date is the trial start
     * time.
     */
    private void showTrialRecoveredDialog(int remaining, boolean expired) {
        Date startDate = new Date(trialManager.getStartTime());
        // "yyy" prints the full year, as SimpleDateFormat does for any count of y other than two.
        String date = new SimpleDateFormat("yyy/MM/dd").format(startDate);
        String title = getString(expired ? StringIds.ll : StringIds.rn);
        String sentence = "";
        if (expired) {
            sentence = getString(StringIds.me, "<font color=\"#D6423F\">" +
                    TextStyleUtils.highlight(getString(withAds ? StringIds.fh : StringIds.Oh)) + "</font>");
            if (Monetizer.isRewardSuggestionActive()) {
                Entitlement entitlement = LicenceManager.getInstance2().getLastKnownLicence();
                // Same condition as in buildLimitationDialog: reward suggestions active, no-ads
                // not requested, and a trial-like last licence or a purchased user under ads-trial
                // restriction.
                if (!Monetizer.isNoAdsRequested() && (LicenceUtils.isTrialLike(entitlement)
                        || Monetizer.isPurchased() && Monetizer.isAdsTrialRestricted())) {
                    // The pattern matches only a trailing period, so the hint is inserted before
                    // it; a sentence without one is left unchanged.
                    sentence = sentence.replaceFirst("\\.$", " " + getString(StringIds.tg).toLowerCase() + ".");
                }
            }
        } else {
            if (remaining > 0)
                sentence = getString(StringIds.ne, "" + remaining);
            else
                sentence = getString(StringIds.le);
        }
        // Newlines become <br/> to match the HTML markup already in the sentence.
        sentence = getString(StringIds.la, date, sentence).replaceAll("\\n", "<br/>");
        Integer icon = expired ? LayoutIds.y0 : LayoutIds.z0;
        // Expired with withAds gives three stacked buttons; otherwise button3 is null and the
        // second button uses the default text.
        String button1 = getString(expired ? withAds ? StringIds.C : StringIds.D : StringIds.B);
        String button2 = getString(expired && withAds ? StringIds.W1 : StringIds.h1);
        String button3 = expired && withAds ? getString(StringIds.w) : null;
        DialogUtils.buildMessageDialog(this, icon,
                title,
                sentence,
                new String[]{button1, button2, button3},
                (dialog, button) -> onTrialRecoveredResult(expired, dialog, button))
                .setForceStackButtons(expired && withAds)
                .setLinkMovementMethod(new LinkMovementMethod());
        QcmMaker.getUserStorage().logSimpleEvent("trial_recovered_exp_" + expired);
        // Reward suggestions are scheduled 180000 after the dialog is built.
        Monetizer.scheduleRewardSuggestions(new String[]{"premium_feature_used",
                "edit_saving", "edit_cancellation"}, 180000);
    }

    private AlertDialogFragment2 buildLimitationDialog(boolean forcePlan) {
        // The base template depends on editor access restriction; the reward condition below
        // appends an ads hint and sets forAds, which later picks the ads plan text.
        String template = getString(Monetizer.isEditorAccessRestricted() ? StringIds.ih : StringIds.lh);
        boolean forAds = false;
        if (Monetizer.isRewardSuggestionActive()) {
            Entitlement entitlement = LicenceManager.getInstance2().getLastKnownLicence();
            if (!Monetizer.isNoAdsRequested() && (LicenceUtils.isTrialLike(entitlement)
                    || Monetizer.isPurchased() && Monetizer.isAdsTrialRestricted())) {
                template = template + " " + (getString(StringIds.mh)
                        + " " + getString(StringIds.qh)).toLowerCase();
                forAds = true;
            }
        }

        String planInfo = getString(StringIds.F4);
        // A plan line replaces the default only when forced and either the editor is unrestricted
        // or a plan choice exists.
        if (forcePlan && (!Monetizer.isEditorAccessRestricted() || Monetizer.isPlanChoiceAvailable())) {
            planInfo = getString(StringResources.limitation_plan_format, getString(forAds ? StringIds.fi : StringIds.fh));
        }
        String info = getString(StringIds.E4, template, (forAds ? getString(StringIds.hk).toLowerCase() + " "
                + getString(StringIds.mh) + " " : ""), planInfo);

        // Keyed "warning_limitation_dialog", the same id shouldLaunch checks and the expiry notice
        // re-enables; the builder returns null when it does not show, and the positive result goes
        // home.
        CheckBoxDialog dialog = DialogUtils.showCheckableDialog(false, "warning_limitation_dialog", this, LayoutIds.B0,
                getString(StringIds.D),
                info,
                getString(StringIds.X6),
                new String[]{getString(StringResources.A), getString(StringIds.a)},
                (d) -> onLimitationDialogResult(d));

        if (dialog != null) {
            dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
                @Override
                public void onLinkClicked(String text, LinkDialog.LinkType t, String ref) {
                    // "ads_plan" and "free_plan" open billing at that product; any other ref goes
                    // to the app link handler.
                    switch (ref) {
                        case "ads_plan":
                            BillingProductActivity.startWithSku(WelcomeActivity.this, "ads");
                            break;
                        case "free_plan":
                            BillingProductActivity.startWithSku(WelcomeActivity.this, "free");
                            break;
                        default:
                            QcmMaker.getLinkHandler().open(WelcomeActivity.this, ref);
                            break;
                    }
                }

                @Override
                public void onLongClick(String ref) {
                }
            });
            // Parsed as (unrestricted and not request-on-start) or withAds; only with withAds does
            // the second checkbox drive onLimitationAdsChoice.
            if (!Monetizer.isEditorAccessRestricted()
                    && !Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START) || withAds) {
                dialog.configureToggles(getString(StringIds.s5),
                        -1).setCheckboxText(getString(StringIds.y3));
                if (withAds)
                    dialog.addButtonClickListener((cont, btn) -> onLimitationAdsChoice(dialog, cont, btn));
            }
        }
        return dialog;
    }

    /**
     * Only unlicensed users get the clock check. The holder receives checkClock's return value
     * after the call, and the callback reads it later through recreateIfNeeded; if the callback
     * runs before checkClock returns, the holder is still empty and reads as false. Returns true
     * when licensed or when QcmMaker has no instance.
     */
    private boolean ensureMakerReady() {
        QcmMaker make = QcmMaker.getInstance();
        if (make != null && !make.getMonetizer().hasLicence()) {
            ParcelableValueHolder bValue = new ParcelableValueHolder();
            bValue.setValue(ClockTamperDialogs.checkClock(this,
                    (i) -> recreateIfNeeded(bValue, make, (Integer) i)));
            return bValue.getIfAssignableOr(Boolean.class, Boolean.FALSE);
        }
        return true;
    }

    /**
     * Removes the force-start flag and returns what the store's remove reports, so the flag is
     * consumed by this call.
     */
    public static boolean shouldForceStartNextTime() {
        CacheStore cache = DataManager.getStore(WelcomeActivity.class.getSimpleName());
        return cache.remove("should_force_start_next_time");
    }

    private static CacheStore getPreferences() {
        return DataManager.getStore(WelcomeActivity.class.getSimpleName());
    }

    /**
     * The default is the current time, so a missing value gives about zero instead of a large gap,
     * which shouldLaunch treats as a reason to show the screen.
     */
    private static long getTimeSinceLastContinuation() {
        return System.currentTimeMillis() - getPreferences().getLong("key_last_continuation_action_time", System.currentTimeMillis());
    }

    private void finishToHome() {
        finishAndOpen(null);
    }

    /**
     * Stamps the continuation time read by shouldLaunch and clears the force flag before leaving,
     * so the next start applies the refresh interval again.
     */
    private void finishAndOpen(String action) {
        CacheStore editor = getPreferences();
        editor.putLong("key_last_continuation_action_time", System.currentTimeMillis());
        editor.remove("should_force_start_next_time");
        if (action != null)
            QcmMaker.startOnboardingWithDefaults(this, action);
        else
            QcmMaker.openHomeScreenWithFlags(this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
    }

    private void onLimitationDialogResult(Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            this.finishToHome();
    }

    private void onLimitationAdsChoice(CheckBoxDialog preferencesDialog, AlertDialogFragment2 dialog, int which) {
        // Only a positive click with the second checkbox ticked records the choice and cancels
        // enforcement at start, which makes later shouldShowTrialOptions calls return false unless
        // suggestions were dismissed.
        if (which == DialogInterface.BUTTON_POSITIVE && preferencesDialog.isChecked2()) {
            QcmMaker.getUserStorage().logBillingFrom("limited_mode_by_no_network_for_ads_plan", this);
            CacheStore e = getPreferences();
            e.putBoolean("cancel_premium_point_enforcement_at_start", true);
        }
    }

    private void recreateIfNeeded(ParcelableValueHolder bValue, QcmMaker make, Integer i) {
        // Recreates only when the clock check did not pass (holder false or empty), the callback
        // code is non-zero and the trial is not expired.
        if (!bValue.getIfAssignableOr(Boolean.class, Boolean.FALSE) && i != 0) {
            if (make.getMonetizationManager() != null && !make.getMonetizationManager().isExpired())
                WelcomeActivity.this.recreate();
        }
    }

    private boolean onCloseSelfEvent(String eventName, EventData actionData) {
        // Events naming any other class are ignored; the method returns false in every case.
        Class selfClass = actionData.getVariable(0, Class.class);
        if (selfClass == WelcomeActivity.class && !WelcomeActivity.this.isFinishing())
            WelcomeActivity.this.finish();
        return false;
    }

    private void onContinueDialogResult(View v, AlertDialogFragment2 dialog, int which3) {
        if (which3 == DialogInterface.BUTTON_POSITIVE) {
            onContinueEvalButtonClicked(v);
        } else if (which3 == DialogInterface.BUTTON_NEGATIVE && !hasLimitationDialog()) {
            finishToHome();
        }
    }

    /**
     * Activity filter used while no trial info exists: splash, home, billing and welcome screens
     * are excluded.
     */
    private static boolean isEligibleActivity(Activity activity) {
        return !(activity instanceof SplashActivity)
                && !(activity instanceof HomeActivity2)
                && !(activity instanceof BillingProductActivity)
                && !(activity instanceof WelcomeActivity);
    }

    private static void removeLicenceListener(Monetizer.ActivityFilter activityFilter, Activity activity, int i) {
        Monetizer.removeActivityFilter(activityFilter);
    }

    private void loadLicence(Object engine) {
        // Any exception during registration shows an error toast and closes the screen, leaving
        // later fields unset.
        try {
            billing = QcmMaker.getInstance().getBillingManager();
            billing.addBillingStateListener(WelcomeActivity.this);
            billing.addResultListener(WelcomeActivity.this);
            licenceManager = QcmMaker.getInstance().getMonetizer();
            licenceManager.addChangeListener(WelcomeActivity.this);
        } catch (Exception e) {
            ToastUtils.makeToastFromResource(WelcomeActivity.this, StringIds.ze, Toast.LENGTH_SHORT).show();
            WelcomeActivity.this.finish();
        }
    }

    private void showActivationOrContinue() {
        // Completed welcome onboarding opens onboarding with "activated_licence"; otherwise the
        // user goes home.
        if (OnboardingManager.isCompleted("onboarding_group", "welcome"))
            finishAndOpen("activated_licence");
        else
            finishToHome();
    }

    private static void runAction(Runnable runnable, Activity activity, int mode) {
        runnable.run();
    }

    /**
     * Shows the limitation dialog with plans forced and reports whether it appeared; callers go
     * home only when it did not.
     */
    private boolean hasLimitationDialog() {
        return showLimitationDialog(true);
    }

    private void onLicenceLoaded(TrialInfo info) {
        // An expired trial shows the recovered dialog in expired form. An active one counts as
        // restored when elapsed time exceeds remaining time by over 60000 ms, e.g. 10 days elapsed
        // and 4 left; a fresh trial with about 0 elapsed and 14 days left gets the intro dialog.
        if (trialManager.isExpired()) {
            showTrialRecoveredDialog(0, true);
        } else {
            int remaining = trialManager.getRemainingDays();
            long remainingMillis = trialManager.getRemainingMillis();
            if (trialManager.getElapsedMillis() - remainingMillis > 60000) {
                updateViews();
                showTrialRecoveredDialog(remaining, false);
            } else
                showPremiumTrialDialog(info);
        }
    }

    private void updateRemainingTime(long rem) {
        // Runs 500 ms after updateViews with the remaining time captured then; it rewrites the
        // text with a line break only when the text already wraps and more than 10 minutes (600000
        // ms) remain.
        if (!isFinishing() && trialInfoView.getLineCount() > 1 && rem > 10 * 60 * 1000)
            trialInfoView.setText(getString(StringIds.Dh, "\n" + PremiumHelper.formatRemaining(WelcomeActivity.this,
                    rem, 21)));
    }

    private void onPaymentResult(Promise.PromiseResult result) {
        // State 255 is the only result that sends the user home; other states leave the screen
        // open.
        if (result.getState() == 255) {
            finishToHome();
        }
    }

    private void onBackToLimitedMode(AlertDialogFragment2 continueDialog, int which) {
        QcmMaker.getUserStorage().logSimpleEvent("back_to_limited_mode");
        // If the limitation dialog can be shown it takes over; otherwise enforcement at start is
        // cancelled and the user goes home.
        if (!showLimitationDialog(true)) {
            CacheStore editor = getPreferences();
            editor.putBoolean("cancel_premium_point_enforcement_at_start", true);
            finishToHome();
        }
    }

    private void onTrialRecoveredResult(boolean expired, AlertDialogFragment2 dialog, int btn) {
        // Positive shows the upsell for an expired trial with withAds, else goes home; negative
        // runs whatever click handler the secondary button has.
        if (btn == DialogInterface.BUTTON_POSITIVE) {
            if (expired && withAds) {
                showPremiumDialog();
            } else {
                finishToHome();
            }
        } else if (btn == DialogInterface.BUTTON_NEGATIVE) {
            secondaryButton.performClick();
        }
    }

    private void refreshLicenceWithProgress() {
        // Touch-outside is disabled, but cancelling the dialog cancels the sync promise through
        // the listener set below.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(StringIds.Oc));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Sync result goes to onLicenceLoaded, failures to the error dialog, success adds a toast,
        // and the progress dialog is dismissed in onFinally.
        Promise promise = ((Promise) trialManager.createSyncTask(0))
                .thenOn(this::onLicenceLoaded)
                .onError(new Promise.PromiseListener<Throwable>() {
                    @Override
                    public void onPromise(Throwable throwable) {
                        showErrorDialog(throwable);
                    }
                })
                .onSuccess(new Promise.PromiseListener<Void>() {
                    @Override
                    public void onPromise(Void voidPromiseResult) {
                        ToastUtils.makeToastFromResource(WelcomeActivity.this, StringIds.P3, Toast.LENGTH_SHORT).show();
                    }
                })
                .onFinally(new Promise.PromiseListener<Promise.PromiseResult>() {
                    @Override
                    public void onPromise(Promise.PromiseResult promiseResult) {
                        progressDialog.dismiss();
                    }
                });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                promise.cancel();
            }
        });
    }

    private void updateViews() {
        // Continue text reflects whether trial info exists; with info, expired trials use the
        // DimenIds.j colour and ads-aware texts and log an analytics event.
        boolean state = trialManager.hasInfo();
        continueButton.setText(state ? StringIds.B : StringIds.U1);
        if (state) {
            boolean expired;
            expired = trialManager.isExpired();
            long rem = trialManager.getRemainingMillis();
            String info;
            if (expired) {
                info = getString(StringIds.Ch) + ".";
                continueButton.setTextColor(getResources().getColor(DimenIds.j));
                continueButton.setText(withAds ? StringIds.C : StringIds.D);
                trialInfoView.setTextColor(getResources().getColor(DimenIds.j));
                AnalyticsLogger.getInstance(this).logSystemEvent("open_trial_expired");
            } else {
                continueButton.setTextColor(getResources().getColor(android.R.color.black));
                info = getString(StringIds.Dh, PremiumHelper.formatRemaining(this, rem, 21));
                // Remaining time at most a third of elapsed turns the text DimenIds.j: 9 days
                // elapsed gives 3 days, so 3 days left is highlighted and 4 is not.
                double diff = trialManager.getElapsedMillis() / 3.;
                trialInfoView.setTextColor(getResources().getColor(rem <= diff ? DimenIds.j : DimenIds.h));
            }
            String note = PremiumHelper.getNotice(this);
            // With a notice, the text becomes HTML with the notice and an extra line, links open
            // licence info and the secondary button switches to the ads-oriented text.
            if (note != null) {
                if (!expired)
                    info = getString(StringIds.Dh, PremiumHelper.formatRemaining(this, rem, 21));

                info += ". " + note + ". " + getString(StringIds.F5);
                secondaryButton.setText(getString(StringIds.W1));
                trialInfoView.setText(Html.fromHtml(info));
                if (expired)
                    trialInfoView.setLinkTextColor(getResources().getColor(DimenIds.i));
                trialInfoView.setMovementMethod(new LinkDialog(new LinkDialog.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String text, LinkDialog.LinkType t, String ref) {
                        PremiumHelper.openLicenceInfo(WelcomeActivity.this);
                    }

                    @Override
                    public void onLongClick(String ref) {

                    }
                }, this));
            } else {
                // For expired trials under ads or restriction conditions, the terms line is bolded
                // and recoloured, and a restricted editor adds a note to the info text.
                if (expired && (withAds || Monetizer.isAdsPlanEnforced() || Monetizer.isEditorAccessRestricted()
                        || Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE))) {
                    if (Monetizer.isEditorAccessRestricted())
                        info += " " + getString(StringIds.rh);
                    termsView.setText(Html.fromHtml("<b>" + getString(StringIds.Sh) + "</b>, " + getString(StringIds.mi).toLowerCase()));
                    termsView.setTextColor(getResources().getColor(DimenIds.g));
                    termsView.setLinkTextColor(getResources().getColor(DimenIds.j));
                }
                trialInfoView.setText(info);
                // The delayed update uses rem from this moment, not a fresh reading.
                trialInfoView.postDelayed(() -> updateRemainingTime(rem), 500);
            }
        } else
            continueButton.setTextColor(getResources().getColor(android.R.color.black));

        Date date = new Date();
        String year = new SimpleDateFormat("yyyy").format(date);
        String copyright = getString(StringIds.Hh, year);
        copyrightView.setText(copyright);
    }

    public static void forceStartNextTime() {
        DataManager.getStore(WelcomeActivity.class.getSimpleName()).putBoolean("should_force_start_next_time", true);
    }

    /**
     * Static and called from both shouldLaunch and onCreate. Feature-usage strategy without trial
     * requests gives false; an enforced ads plan with a dismissed suggestion gives true; an
     * expired trial past its end time gives false. With the ads plan enforced the cancel flag
     * gives false, completed home onboarding true; otherwise the flag is set before returning
     * true, so the next call returns false. Without enforcement the result is false.
     */
    private static boolean shouldShowTrialOptions() {
        if (Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE) && !Monetizer.isTrialRequestEnabled())
            return false;
        boolean state = Monetizer.isAdsPlanEnforced();
        if (state && Monetizer.isSuggestionDismissed())
            return true;
        TrialManager trialManager = Monetizer.getBillingState();
        if (trialManager != null && trialManager.isExpired()) {
            // Uses DataManager's clock, not System time, for the end comparison.
            long currentTime = DataManager.getCurrentTime();
            TrialInfo info = trialManager.getInfo();
            if (info != null && currentTime > info.getTrialEndMillis())
                return false;
        }
        if (state) {
            CacheStore editor = getPreferences();
            if (editor.getBoolean("cancel_premium_point_enforcement_at_start", false))
                return false;
            if (OnboardingManager.isCompleted("home", "welcome"))
                return true;
            editor.putBoolean("cancel_premium_point_enforcement_at_start", true);
        }
        return state;
    }

    /**
     * Created at construction, before onCreate registers it, and kept in a field so onDestroy can
     * unregister the same instance.
     */
    private final EventBus.EventListener closeSelfListener = (eventName, actionData) -> WelcomeActivity.this.onCloseSelfEvent(eventName, actionData);

}
