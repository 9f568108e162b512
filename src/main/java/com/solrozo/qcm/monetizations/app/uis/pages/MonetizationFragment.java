/*
 * Builds the monetization page. It fills the description, summary, notice and currency texts from
 * Monetizer flags, then fetches the licence state asynchronously. applyMonetizerState uses that
 * state to choose the ads button's label, background and click handler, and whether the points
 * balance shows. refreshViews is the one redraw path: it runs on view creation, on resume while
 * active, on activation, on store price changes, and after subscription changes or purchase
 * results. onActivated and onDeactivated set or clear the active flag and register or remove this
 * fragment as a premium-points store listener, so they must be called in pairs. Requests to turn
 * off ads or the rewarded-ad suggestion can be refused for 180000 ms (three minutes) after the
 * last recorded communication time.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import core.BackHandler;
import common.PageStateListener;
import promise.Promise;

import ui.BaseFragment;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;
import app.dialog.MenuItemBottomSheetDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import resources.R;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.uis.views.MultiClickDetector;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.app.uis.activities.PurchaseActivity;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.RewardManager;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.PrimeGuard;

import licence.LicenceHelper;

import premium.PremiumChoiceDialog;
import premium.dialogs.PremiumDialogs;

import utils.ResourceUtils;

import com.google.android.ump.ConsentInformation;

/**
 * Acts as its own click, checked-change, price and page-state listener, so every callback below
 * reaches refreshViews or the Monetizer state through this one instance.
 */
public class MonetizationFragment extends BaseFragment implements PageStateListener, BackHandler, View.OnClickListener, PremiumAccessManager.PriceListener, CompoundButton.OnCheckedChangeListener {
    /**
     * True only between onActivated and onDeactivated; onResume redraws only while it is set.
     */
    boolean active = false;
    TextView headerView;
    TextView descriptionView;
    TextView summaryView;
    TextView currencyView;
    TextView noticeView;
    TextView adsButton;
    TextView pointsView;
    SwitchCompat rewardSwitch;
    TextView adsInfoView;
    ImageView pointsInfoIcon;
    View buttonDivider;


    /**
     * Symbol shown in currencyView; it keeps this default unless newInstance supplies another.
     */
    String currency = "$US";

    public MonetizationFragment() {
    }

    /**
     * The symbol is kept only in the field, not in a Bundle, so a fragment re-created through the
     * no-argument constructor shows the default.
     */
    public static MonetizationFragment newInstance(String symbol) {
        MonetizationFragment frag = new MonetizationFragment();
        frag.currency = symbol;
        return frag;
    }

    @Override
    public void onPriceChanged(double worked, double progress, int max) {
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An inactive page is redrawn by onActivated instead, so resume skips the work.
        if (active) {
            refreshViews();
        }
    }
    @Override
    public void onDeactivated() {
        // Clears the flag first so later onResume calls skip redrawing; getPremiumPointsStore can
        // return null, hence the guarded removal.
        active=false;
        PremiumAccessManager store = Monetizer.getPremiumPointsStore();
        if(store!=null){
            store.removeListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerView=findViewById(R.id.mnz_header);
        descriptionView = findViewById(R.id.mnz_description);
        summaryView = findViewById(R.id.mnz_summary);
        currencyView = findViewById(R.id.mnz_currency);
        noticeView = findViewById(R.id.mnz_notice);
        adsButton = findViewById(R.id.mnz_ads_button);
        pointsView = findViewById(R.id.mnz_points_view);
        rewardSwitch = findViewById(R.id.mnz_reward_swtich);
        adsInfoView = findViewById(R.id.mnz_ads_info);
        buttonDivider = findViewById(R.id.bt_separator);
        pointsInfoIcon = findViewById(R.id.mnz_info);
        // LinkMovementMethod makes the links inside the HTML texts set by refreshViews respond to
        // taps.
        noticeView.setMovementMethod(new LinkMovementMethod());
        descriptionView.setMovementMethod(new LinkMovementMethod());
        summaryView.setMovementMethod(new LinkMovementMethod());
        adsButton.setOnClickListener(this);

        // Attaches a MultiClickDetector to the header with argument 7; its listener builds a text
        // from PrimeGuard's welcome metrics plus Monetizer's interstitial flag and passes it to a
        // simple message dialog.
        MultiClickDetector.attach(findViewById(R.id.mnz_header), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] data = PrimeGuard.getInstance().getWelcomeMetrics();
                String message = "";
                // When the metrics array is empty, only the I-Ads line is shown; otherwise entries
                // 0 through 8 are read in fixed order.
                if(data.length>0) {
                    String dataText = "Max allowed reward = " + data[0];
                    dataText += "\nCurrent points = " + data[1];
                    dataText += "\nOwn earned points = " + data[2];
                    dataText += "\nTotal earned points = " + data[3];
                    dataText += "\nTotal consumed points = " + data[4];
                    // Truncates the ratio to two decimals, for example 0.8567 gives (int)85.67 =
                    // 85, then 85/100f = 0.85.
                    dataText += "\nConsumption ratio points = " + (((int)(data[5]*100))/100f);
                    dataText += "\nHalf day earned points = " + data[6];
                    // Entry 7 reads true when it equals 0, while entry 8 reads true when it equals
                    // 1.
                    dataText += "\nRewarded-suggestion enable = " + (data[7]==0?"true":"false" );
                    dataText += "\nActive licence = " + (data[8]==1?"true":"false" );
                    message = dataText;
                }

                message += "\nI-Ads enabled = " + Monetizer.isInterstitialSuggestionEnabled();
                DialogUtils.createSimpleMessageDialog(getActivity(), "Points monetization metrics", message);
            }
        }, 7);
        // First redraw once the views are bound; later ones come from lifecycle and listener
        // callbacks.
        refreshViews();
    }

    @Override
    public boolean refreshViews() {

         // The activity is captured here and handed to the async licence callback, which checks it
         // again for null or finishing before touching views.
         FragmentActivity activity = getActivity();

         // The setText calls below need the bound views, so the method returns false without
         // drawing when they are not attached; both paths return false.
         if(!isViewAttached()){
             return false;
         }

        boolean activeTrial = Monetizer.isTrialPlanActive();
        // Uses the per-ad wording while a rewarded-ads suggestion is pending and the per-usage
        // wording otherwise; it appears in bold in the description and plain in the summary.
        String pointsString = getString(Monetizer.isRewardedAdsSuggestionPending() ? R.string.text_per_ad: R.string.text_per_usage);



        // The reward-suggestion info paragraph and two HTML breaks are prefixed only while the
        // suggestion is inactive.
        String descriptionText = Monetizer.isRewardSuggestionActive() ? "" : getString(R.string.text_reward_suggestion_info)+"<br/><br/>";

        descriptionText+= getString(Monetizer.isEditorAccessRestricted() ? R.string.text_editor_access_restricted : R.string.text_editor_access, "<b>" + pointsString + "</b>");






        // Joins the trial or unlimited credit label, the summary containing pointsString, and the
        // details with HTML breaks.
        String summaryText = getString(activeTrial?R.string.mnz_label_credited_trial:R.string.mnz_label_credited_unlimited)+" "
                + getString(R.string.mnz_label_summary, pointsString)+"<br/><br/>"
                + getString(R.string.mnz_label_summary_details);
        descriptionView.setText(Html.fromHtml(descriptionText));
        summaryView.setText(Html.fromHtml(summaryText));
        noticeView.setText(Html.fromHtml(getString(R.string.mnz_notice_text)));
        currencyView.setText(currency);
        adsInfoView.setText(Html.fromHtml(getString(R.string.mnz_ads_info_label)));
        // Button and points state depend on the licence, so they are set later in
        // applyMonetizerState when the promise delivers a MonetizationState.
        Monetizer.fetchLicenceState().thenOn(state -> applyMonetizerState(activity, (Monetizer.MonetizationState) state));
        return false;
    }

    /**
     * True when ads are enabled or a reward suggestion is pending; onClick opens the premium
     * choice only then, and applyMonetizerState uses it to pick the active-session label.
     */
    public boolean isAdFree() {
        return Monetizer.isAdsEnabled() || Monetizer.isRewardSuggestionPending();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void onActivated() {
       // Sets the flag before redrawing and then registers for price changes; onDeactivated undoes
       // both.
       active = true;
       refreshViews();
        PremiumAccessManager store = Monetizer.getPremiumPointsStore();
        if(store!=null){
            store.addListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.fragment_monetization);
    }



    /**
     * PremiumChoiceDialog callback. For index 0 it can block the request: when the reward
     * suggestion is inactive, the reward amount is at least 10, there are at least 15 play
     * sessions, and the last communication time is set and under 180000 ms old. In that case it
     * logs an event, builds a non-cancelable warning and returns true without hooking the promise;
     * otherwise it hooks onSubscriptionChanged and returns false.
     */
    private boolean handleAdsOffClick(final FragmentActivity activity, DialogInterface dir, int index, Promise subscriptionChangedCallback){
        if(index==0){
            ///Start checking the delay before ads can be turned off
            if(!Monetizer.isRewardSuggestionActive()) {
                // A null store counts as 0 points, which never reaches the threshold of 10.
                double p = Monetizer.getPremiumPointsStore()==null?0.0: Monetizer.getPremiumPointsStore().getRewardAmount();
                int sessionCount = QcmMaker.getUserStorage().getPlaySessionCount();
                if (p >= 10 && sessionCount >= 15) {
                    long lastTimeTracker = QcmMaker.getUserStorage().getLastCommunicationTime();
                    String alert = activity.getString(R.string.text_try_again_later, activity.getString(R.string.text_disable_ads));
                    // For example, a tracker 100000 ms old gives 100000 < 180000, so the warning
                    // path runs; a tracker of 0 means unset and skips it.
                    if (lastTimeTracker > 0 && System.currentTimeMillis() - lastTimeTracker < 180000) {
                        QcmMaker.getUserStorage().logSimpleEvent("ads_off_too_early");
                         String title = activity.getString(R.string.ttl_warning);
                         String btLaterLabel = activity.getString(R.string.text_ok);
                         DialogUtils.buildMessageDialog(activity, R.drawable.amspc_message, title, alert, new String[]{btLaterLabel}, null)
                         .makeNonCancelable()
                         .setForceStackButtons(true);
                        return true;
                    }
                }
            }
            //End checking
        }
        // The redraw after a subscription change runs only through this promise.
        subscriptionChangedCallback.thenOn(response -> onSubscriptionChanged(response));
        return false;
    }

    private void onSubscriptionChanged(Object obj){
        refreshViews();
    }
    /**
     * The purchase result content is ignored; any result leads to a full redraw.
     */
    private void onPurchaseResult(BillingManager.PurchaseInfo result){
        refreshViews();
    }

    /**
     * Launches PurchaseActivity for product request_no_ads of type inapp and redraws when the
     * promise resolves; dlg and i are not used.
     */
    private void startNoAdsPurchase(FragmentActivity activity, AlertDialogFragment2 dlg, int i){
            PurchaseActivity.startForPromise(activity, "request_no_ads", "inapp")
            .thenOn(r -> onPurchaseResult((BillingManager.PurchaseInfo) r));
    }

    /**
     * Inflates mnz_ads_options into a MenuBuilder and wraps it in a bottom sheet. The same
     * activity, manager and sheet go to onMenuItemSelected so that sheet can be dismissed after
     * approval.
     */
    private void showPopupMenu(FragmentActivity activity, RewardManager adsManager, View srcView){
            MenuBuilder builder = new MenuBuilder(activity);
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.mnz_ads_options, builder);
            MenuItemBottomSheetDialog menuBSD = MenuItemBottomSheetDialog.createWithMenu(activity, builder);
            menuBSD.addOnItemListener(menuItem -> onMenuItemSelected(adsManager, activity, menuBSD, menuItem));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FragmentActivity activity = getActivity();
        if(!isChecked){
            ///Start checking suggestion valid period of Rewarded Ads
            long lastTimeTracker = QcmMaker.getUserStorage().getLastCommunicationTime();
            String alert = activity.getString(R.string.text_try_again_later, activity.getString(R.string.text_disable_rewarded_suggestion));
            if(System.currentTimeMillis()-lastTimeTracker<180000){
                QcmMaker.getUserStorage().logSimpleEvent("rwd_suggest_off_too_early");
                // Re-checking the switch reports a state change to this same listener with
                // isChecked true, which then applies the enabled configuration and its toast.
                buttonView.setChecked(true);
                String title = activity.getString(R.string.ttl_warning);
                String btLaterLabel = activity.getString(R.string.text_ok);
                DialogUtils.buildMessageDialog(activity, R.drawable.amspc_message, title, alert, new String[]{btLaterLabel}, null)
                        .makeNonCancelable()
                        .setForceStackButtons(true);
                return;
            }
            //End checking
        }
         // Copies the current reward configuration into a builder and changes only the suggestion
         // interval: 180000 ms when on, -1 when off. It then applies the configuration, shows a
         // toast and logs rwd_suggest_set_true or rwd_suggest_set_false.
         Monetizer.RewardConfiguration.RewardConfigurationBuilder builder = Monetizer.getRewardConfiguration().toBuilder();
         builder.setRewardedAdSuggestionIntervalMillisec(isChecked ? 180000 : -1);//3min or none
         Monetizer.applyRewardConfig(builder.build());
         ToastUtils.makeToast(activity, getString(isChecked ? R.string.text_reward_suggestion_enabled : R.string.text_reward_suggestion_disabled), Toast.LENGTH_SHORT).show();
         QcmMaker.getUserStorage().logSimpleEvent("rwd_suggest_set_"+isChecked);
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (v == adsButton) {
            // The choice dialog opens only when isAdFree holds; an unexpired, unrevoked licence
            // gives it a 5-second timeout.
            if(isAdFree()) {
                PremiumChoiceDialog dlg = PremiumChoiceDialog.createWithCallback(activity, (dir, index, subscriptionChangedCallback) -> handleAdsOffClick(activity, dir, index, subscriptionChangedCallback));
                Entitlement licence = Monetizer.getCurrentLicence();
                if(licence!=null && !licence.isExpired() && !licence.isRevoked()) {
                    dlg.setTimeoutSeconds(5);
                }
            }
        } else if(v == adsInfoView){
            DialogUtils.createMessageDialog(activity, R.drawable.ic_info, activity.getString(R.string.ttl_ads_info), activity.getString(R.string.msg_ads_info))
            .setJustificationMode(1)
                    .setLineSpacing(1, 1.1f);
        }
    }

    private void applyMonetizerState(FragmentActivity activity, Monetizer.MonetizationState state) {
        // The licence promise can resolve after the activity is gone or closing, so nothing is
        // touched then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Entitlement licence = state.licence;
        // An ad-free licence hides the button and divider. Otherwise later steps override earlier
        // ones in this order: the points-enabled setup, the active-session label, the
        // remaining-time label, then the no-ads-requested label. The SAF fallback at the end runs
        // even after an ad-free licence hid the button.
        if (LicenceHelper.isAdFree(licence)) {
            adsButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        } else {
            boolean noAdsRequested = Monetizer.isNoAdsRequested();
            if (Monetizer.isPremiumPointsEnabled()) {
                adsButton.setVisibility(View.VISIBLE);
                buttonDivider.setVisibility(View.VISIBLE);
                Monetizer.RewardConfiguration conf = Monetizer.copyRewardConfiguration();
                // On the first pass the checked-change listener is not yet attached here; on later
                // passes it is, so a state change here goes through onCheckedChanged.
                rewardSwitch.setChecked(conf.getRewardedAdIntervalMillisec()>0);
                if(!isAdFree()){

                    // Shows the ads-free time label with a remaining time of 0 and hides the
                    // divider again.
                    adsButton.setText(Html.fromHtml(getString(R.string.text_ads_free_time_left, PremiumDialogs.formatRemaining(getActivity(), 0, 0x15))));
                    adsButton.setBackgroundResource(R.drawable.mnz_plans_action_button_3);
                    adsButton.setPadding(20, 8, 20, 8);
                    buttonDivider.setVisibility(View.GONE);
                }
            } else {
                adsButton.setVisibility(View.GONE);
                buttonDivider.setVisibility(View.GONE);
            }
            // Reattached on every state pass, which restores this fragment as adsButton's listener
            // before the branches below may replace it.
            adsButton.setOnClickListener(this);
            adsInfoView.setOnClickListener(this);
            rewardSwitch.setOnCheckedChangeListener(this);

            if (Monetizer.isAdsLicence() || isAdFree()) {
                adsButton.setText(Html.fromHtml(getString(R.string.text_active_session)));
                adsButton.setBackgroundResource(R.drawable.mnz_plans_action_button_0);
            }else if(!noAdsRequested){

                long now = System.currentTimeMillis();
                // The end time is the last reward time, else the licence expiry. For example, an
                // expiry at now+3600000 gives a remaining time of 3600000 ms, and a click then
                // goes to onRemoveAdsClick.
                Long endTime = state.lastRewardTime;
                if (endTime == null && licence != null) {
                    endTime = licence.expiresAt;
                }
                if (endTime != null && endTime > now) {
                    long remaining = endTime - now;
                    adsButton.setText(Html.fromHtml(getString(R.string.text_ads_free_time_left, PremiumDialogs.formatRemaining(getActivity(), remaining, 0x15))));
                    adsButton.setBackgroundResource(R.drawable.mnz_plans_action_button_3);
                    adsButton.setPadding(20, 8, 20, 8);
                    adsButton.setOnClickListener(v -> MonetizationFragment.this.onRemoveAdsClick(licence, activity, v));
                }
            }
            // Checked after the branches above, so a pending no-ads request overrides their label,
            // background and listener.
            if(noAdsRequested){
                adsButton.setText(getString(R.string.text_no_ads_requested));
                adsButton.setBackgroundResource(R.drawable.mnz_plans_action_button_2);
                adsButton.setPadding(20, 8, 20, 8);
                adsButton.setOnClickListener( v-> showAdsInfoDialog(activity, v));
            }
        }

        PremiumAccessManager store = Monetizer.getPremiumPointsStore();
        // Points need a store plus either the interstitial suggestion or visible points. A
        // positive balance is formatted; a zero or negative balance shows X when premium points
        // are enabled; otherwise the view is hidden.
        if (store != null && (Monetizer.isInterstitialSuggestionEnabled() || store.isPointsVisible())) {

            double balance = Monetizer.getRemainingPremiumPoints();
            int visibility = View.GONE;
            if(balance>0){
                pointsView.setText(ResourceUtils.format(balance));
                visibility = View.VISIBLE;
            }else if(Monetizer.isPremiumPointsEnabled()){
                pointsView.setText("X");
                visibility = View.VISIBLE;
            }
            pointsView.setVisibility(visibility);
            pointsInfoIcon.setOnClickListener(v -> showPointsDetails(activity, v));
        } else {
            pointsView.setVisibility(View.GONE);
        }
        // When SAF is required and the button ended up gone, it is reused as an ads-options entry,
        // provided the reward manager allows ads.
        if (QcmMaker.getWorkspace().requiresSaf() && adsButton.getVisibility()==View.GONE) {
            RewardManager adsManager = RewardManager.getInstance();
            if(adsManager.isAdsAllowed()) {
                adsButton.setVisibility(View.VISIBLE);
                adsButton.setText(activity.getString(R.string.text_ads_options));
                adsButton.setBackgroundResource(R.drawable.mnz_plans_action_button_2);
                adsButton.setOnClickListener( v-> showPopupMenu(activity, adsManager, v));
            }
        }
    }

    /**
     * With a licence it shows the licence details; without one it offers the request_no_ads
     * purchase. Price and currency are appended to the button label only when the product is
     * known.
     */
    private void onRemoveAdsClick(Entitlement licence, FragmentActivity activity, View v){
        if (licence != null) {
            PremiumDialogs.showLicenceDetails(activity, licence);
        } else {
            String purchaseLabel;
            PremiumFeatureProduct product = BillingProductManager.getInstance().getPremiumProduct("request_no_ads");
            String btLabel = activity.getString(R.string.act_no_ads);
            if (product != null) {
                purchaseLabel = btLabel + " ("+product.getDisplayablePrice() + " " + product.getCurrency() + ")" ;
            } else {
                purchaseLabel = btLabel;
            }
            DialogUtils.buildMessageDialog(activity, R.drawable.ic_premium_feature,
                    activity.getString(R.string.text_interactivity_is_a_premuim_feature),
                    activity.getString(R.string.message_enable_interctivity),
                    new String[]{purchaseLabel}, (dlg, i) -> startNoAdsPurchase(activity, dlg, i))
            .setForceStackButtons(true);
        }
    }

    /**
     * Static, so it holds no fragment reference; v is not used.
     */
    private static void showAdsInfoDialog(FragmentActivity activity, View v){

            String title = activity.getString(R.string.ttl_no_ads_requested);
            String btLaterLabel = activity.getString(R.string.btn_later);
            DialogUtils.buildMessageDialog(activity, R.drawable.amspc_message, title, activity.getString(R.string.msg_no_ads_requested), new String[]{btLaterLabel}, null)
                    .setForceStackButtons(true);
    }

    /**
     * Logs the click, then builds the points details without a negative button and with a neutral
     * Later button.
     */
    private static void showPointsDetails(FragmentActivity activity, View v){
        QcmMaker.getUserStorage().logSimpleEvent("click_ads_plan_points_details");
        PremiumDialogs.createPointsDetails(activity, false, false)
                .setForceStackButtons(true)
                .setNegativeButtonText(null)
                .setNeutralButtonText(activity.getString(R.string.btn_later));
    }

    /**
     * Picks the approval or consent-required toast from ConsentInformation.canRequestAds.
     */
    private static void showStatusToast(FragmentActivity activity, ConsentInformation state){
        String approved = activity.getString(R.string.toast_approval_by_user);
        String errored = activity.getString(R.string.error_user_consent_required);
        ToastUtils.makeToast(activity, state.canRequestAds() ? approved : errored, Toast.LENGTH_SHORT).show();
    }

    private void onBillingAttempt(FragmentActivity activity, MenuItemBottomSheetDialog menuBSD, boolean activeMode, Promise.PromiseResult result){
        // A result state of 255 counts as approval. Anything else only shows the consent-required
        // toast and leaves the sheet open.
        boolean approved = result.getState() == 255;
        String approvalMessage = activity.getString(R.string.adsmspc_ask_ads_approval_requested);
        String errorMessage = activity.getString(R.string.error_user_consent_required);
        Toast.makeText(activity, approved ? approvalMessage : errorMessage, Toast.LENGTH_SHORT).show();
        if(approved){
            menuBSD.dismiss();
            refreshViews();
            // In active mode, approval also clears the billing state when Monetizer returns one.
            if(activeMode){
                TrialManager billingState = Monetizer.getBillingState();
                if(billingState!=null) billingState.clear();
            }
        }
    }

    /**
     * Hands the consent-form promise result to onBillingAttempt through onFinally, casting it to
     * PromiseResult.
     */
    private void requestPurchaseVerification(RewardManager adsManager, FragmentActivity activity, MenuItemBottomSheetDialog menuBSD, boolean activeMode){
        adsManager.loadConsentForm(activity).onFinally(state->
            onBillingAttempt(activity, menuBSD, activeMode, (Promise.PromiseResult) state)
        );
    }

    /**
     * Runs r only when bit 0 of the result is set: 3 (binary 11) runs it, 2 does not. A null
     * result would throw on unboxing.
     */
    private static void runIfFlagged(Runnable r, Integer result) {
        if( (result & 0x1) == 0x1){
            r.run();
        }
    }

    /**
     * The tree_show_ads_choices item loads and shows the consent form and then a status toast. Any
     * other item opens the usage checkbox dialog, and a flagged result there leads to consent
     * verification. The method always returns false.
     */
    private boolean onMenuItemSelected(RewardManager adsManager, FragmentActivity activity, MenuItemBottomSheetDialog menuBSD, MenuItem item){

        if(item.getItemId() == R.id.tree_show_ads_choices){
            adsManager.loadAndShowConsentForm(activity).thenOn( state -> showStatusToast(activity, (ConsentInformation) state));
        }
        else {
            // Evaluated once, when the dialog opens; the lambda below keeps this value even if
            // trial state changes before the user answers.
            boolean activeMode = Monetizer.isTrialPlanActive() && Monetizer.isTrialAdsActivationRequired();
             Runnable notifHandler = () -> requestPurchaseVerification(adsManager, activity, menuBSD, activeMode);
            // Newlines become <br/> breaks so they match the HTML appended in active mode.
            String message =  activity.getString(R.string.adsmspc_info_ads_usage).replaceAll("\n", "<br/>");
            if(activeMode){
                message += "<br/><br/><font color='red'>";
                message += activity.getString(R.string.adsmspc_info_ads_activation);
                message += "</font>";
            }

            CheckBoxDialog checkDlg = CheckBoxDialog.showCheckDialogWithCallback(activity, R.drawable.ic_ads_usage, activity.getString(R.string.ttl_ads_usage), message,
            activity.getString(R.string.text_user_approval), new String[]{
                    activity.getString(R.string.btn_yes),
                    activity.getString(R.string.binb_show_ads_choice)
            }, (r ) -> runIfFlagged(notifHandler, (Integer)r));
            checkDlg.configureToggles(activity.getString(R.string.text_ad_personnalisation), -1);
            checkDlg
            .setMessageTextSize(activity.getResources().getDimension(R.dimen.dialog_message_text_size))
            .setJustificationMode(1)
            .setForceStackButtons(true);

        }
        return false;
    }
}
