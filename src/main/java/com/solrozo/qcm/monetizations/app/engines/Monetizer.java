package com.solrozo.qcm.monetizations.app.engines;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.TrialManager;

import cache.CacheStore;

/**
 * The app's single view of its monetization: licences and trial (LicenceManager, TrialManager),
 * the store (BillingManager), ads (MonetizationManager) and premium points (PremiumAccessManager),
 * read against the monetization configuration. Every answer comes from those managers; with none
 * of them initialized the app is unpaid.
 */
public final class Monetizer {

    /**
     * When the trial is offered to the user.
     */
    public enum TrialStrategy {
        REQUEST_ON_START, REQUEST_ON_FEATURE_USAGE
    }

    /**
     * The kind of the licence the user paid for.
     */
    public enum LicenceType {
        ADS, PER_FEATURE, PERIOD_LICENCE, SUBSCRIPTION_LICENCE, LIMITLESS_LICENCE
    }

    /**
     * How and how often ads are suggested in exchange of rewards.
     */
    public static class RewardConfiguration {
        public final boolean rewardForInterstitialAdsSupported;
        public final long interstitialAdSuggestionIntervalMillisec;
        public final long rewardedAdSuggestionIntervalMillisec;

        RewardConfiguration(RewardConfigurationBuilder builder) {
            this.rewardForInterstitialAdsSupported = builder.rewardForInterstitialAdsSupported;
            this.interstitialAdSuggestionIntervalMillisec = builder.interstitialAdSuggestionIntervalMillisec;
            this.rewardedAdSuggestionIntervalMillisec = builder.rewardedAdSuggestionIntervalMillisec;
        }

        /**
         * A positive interval enables the suggestion, -1 disables it.
         */
        public boolean isInterstitialAdSuggestionEnabled() {
            return interstitialAdSuggestionIntervalMillisec > 0;
        }

        public boolean isRewardedAdSuggestionEnabled() {
            return rewardedAdSuggestionIntervalMillisec > 0;
        }

        /**
         * The pause between two rewarded-ad suggestions, -1 when they are off.
         */
        public long getRewardedAdIntervalMillisec() {
            return rewardedAdSuggestionIntervalMillisec;
        }

        public RewardConfigurationBuilder toBuilder() {
            return new RewardConfigurationBuilder()
                    .setRewardForInterstitialAdsSupported(rewardForInterstitialAdsSupported)
                    .setInterstitialAdSuggestionIntervalMillisec(interstitialAdSuggestionIntervalMillisec)
                    .setRewardedAdSuggestionIntervalMillisec(rewardedAdSuggestionIntervalMillisec);
        }

        public static class RewardConfigurationBuilder {
            boolean rewardForInterstitialAdsSupported;
            long interstitialAdSuggestionIntervalMillisec = -1;
            long rewardedAdSuggestionIntervalMillisec = -1;

            public RewardConfigurationBuilder setRewardForInterstitialAdsSupported(boolean supported) {
                this.rewardForInterstitialAdsSupported = supported;
                return this;
            }

            public RewardConfigurationBuilder setInterstitialAdSuggestionIntervalMillisec(long interval) {
                this.interstitialAdSuggestionIntervalMillisec = interval;
                return this;
            }

            public RewardConfigurationBuilder setRewardedAdSuggestionIntervalMillisec(long interval) {
                this.rewardedAdSuggestionIntervalMillisec = interval;
                return this;
            }

            public RewardConfiguration build() {
                return new RewardConfiguration(this);
            }
        }
    }

    /**
     * What the monetization stands at, as the home screen and the analytics read it.
     */
    public static class MonetizationState {
        public final Entitlement licence;
        public final boolean licenceAvailable;
        public final boolean adsSuggested;
        public final boolean interstitialEnabled;
        public final double premiumPointsCount;
        /**
         * When the ad-free time the last reward bought ends (the ads truce, see postponeAds);
         * null when none was bought.
         */
        public final Long lastRewardTime;

        MonetizationState(Entitlement licence, boolean adsSuggested, boolean interstitialEnabled, double premiumPointsCount) {
            this.licence = licence;
            this.licenceAvailable = licence != null;
            this.adsSuggested = adsSuggested;
            this.interstitialEnabled = interstitialEnabled;
            this.premiumPointsCount = premiumPointsCount;
            long truceEnd = store().getLong("ads_postponed_until", 0);
            this.lastRewardTime = truceEnd > 0 ? truceEnd : null;
        }

        /**
         * A licence that is held and not past its expiry (grace included).
         */
        public boolean hasLicence() {
            return licence != null && (!licence.isExpired() || licence.isInGrace());
        }

        /**
         * A licence bought from the store ("subs" or "inapp"), not one earned or entered.
         */
        public boolean isOwnedLicence() {
            return hasLicence() && ("subs".equals(licence.type) || "inapp".equals(licence.type));
        }

        /**
         * The user already answered the ads suggestion: either ads are shown, or a licence frees
         * the user from them.
         */
        public boolean isAdsSuggestionSatisfied() {
            return !adsSuggested || hasLicence();
        }
    }

    static final String SKU_NO_ADS = "request_no_ads";

    public static MonetizationConfiguration monetizationConfiguration = new MonetizationConfiguration();

    static RewardConfiguration rewardConfiguration;

    private Monetizer() {
    }

    static CacheStore store() {
        return QcmMaker.getInstance().getCacheStore("monetizer");
    }

    static LicenceManager licences() {
        return LicenceManager.getInstance2();
    }

    public static MonetizationConfiguration getMonetizationConfiguration() {
        return monetizationConfiguration;
    }

    // ---- licences -------------------------------------------------------------------------

    /**
     * The licence in force: a purchase or an activation, else an unexpired trial; null when none.
     */
    public static Entitlement getCurrentLicence() {
        LicenceManager manager = licences();
        return manager == null ? null : manager.getValidLicence();
    }

    /**
     * A purchase or activation licence is held (the trial does not count).
     */
    public static boolean hasActiveLicence() {
        LicenceManager manager = licences();
        return manager != null && manager.hasLicence();
    }

    /**
     * Premium features are open: a licence or a running trial.
     */
    public static boolean isPremium() {
        LicenceManager manager = licences();
        return manager != null && manager.hasValidLicence();
    }

    /**
     * An activation was bought from the store.
     */
    public static boolean isPurchased() {
        LicenceManager manager = licences();
        return manager != null && manager.findPurchaseLicence() != null;
    }

    public static boolean isSubscribed() {
        LicenceManager manager = licences();
        Entitlement licence = manager == null ? null : manager.findPurchaseLicence();
        return licence != null && "subs".equals(licence.type);
    }

    public static boolean isPremiumActive() {
        Entitlement licence = getCurrentLicence();
        return licence != null && (!licence.isExpired() || licence.isInGrace());
    }

    /**
     * A licence was known once and is now past its expiry and grace.
     */
    public static boolean isPremiumExpired() {
        LicenceManager manager = licences();
        Entitlement licence = manager == null ? null : manager.getLastKnownLicence();
        return licence != null && licence.isExpired() && !licence.isInGrace() && !isPremiumActive();
    }

    public static boolean hasPremiumHistory() {
        LicenceManager manager = licences();
        return manager != null && manager.getLastKnownLicence() != null;
    }

    public static boolean isTrialLicence() {
        Entitlement licence = getCurrentLicence();
        return licence != null && Entitlement.TYPE_TRIAL.equals(licence.type);
    }

    /**
     * The licence in force was earned by watching ads ("rewarded").
     */
    public static boolean isAdsLicence() {
        Entitlement licence = getCurrentLicence();
        return licence != null && "rewarded".equals(licence.type) && (!licence.isExpired() || licence.isInGrace());
    }

    /**
     * The kind of the paid licence held, null without one.
     */
    public static LicenceType getLicenceType() {
        if (!hasActiveLicence())
            return null;
        Entitlement licence = licences().getCurrentLicence();
        if ("subs".equals(licence.type))
            return LicenceType.SUBSCRIPTION_LICENCE;
        if ("inapp".equals(licence.type))
            return licence.isLifetime() ? LicenceType.LIMITLESS_LICENCE : LicenceType.PERIOD_LICENCE;
        if ("consumable".equals(licence.type))
            return LicenceType.PER_FEATURE;
        return null;
    }

    /**
     * Editing is restricted until a purchase or an activation licence is held.
     */
    public static boolean isEditorAccessRestricted() {
        return !hasActiveLicence();
    }

    public static MonetizationState getMonetizationState() {
        RewardConfiguration reward = copyRewardConfiguration();
        return new MonetizationState(getCurrentLicence(), isRewardSuggestionActive(),
                reward.isInterstitialAdSuggestionEnabled(), getRemainingPremiumPoints());
    }

    // ---- trial ----------------------------------------------------------------------------

    /**
     * The trial, null while it is not set up.
     */
    public static TrialManager getBillingState() {
        return TrialManager.isInitialized() ? TrialManager.getInstance() : null;
    }

    /**
     * The trial was started on this install (its info is known), whether running or over.
     */
    public static boolean hasUsedTrial() {
        TrialManager trial = getBillingState();
        return trial != null && trial.hasInfo();
    }

    public static boolean isTrialActive() {
        TrialManager trial = getBillingState();
        return trial != null && trial.hasInfo() && !trial.isExpired();
    }

    /**
     * The user is on the trial plan: a running trial and nothing bought.
     */
    public static boolean isTrialPlanActive() {
        return isTrialActive() && !hasActiveLicence();
    }

    public static boolean isTrialStrategy(TrialStrategy strategy) {
        return strategy.name().equals(monetizationConfiguration.getString("trialStrategy"));
    }

    /**
     * Some trial strategy is configured.
     */
    public static boolean isTrialStrategyRequested() {
        for (TrialStrategy strategy : TrialStrategy.values())
            if (isTrialStrategy(strategy))
                return true;
        return false;
    }

    public static boolean isTrialRequestEnabled() {
        return monetizationConfiguration.getBoolean("trialRequestEnabled", false);
    }

    public static boolean isTrialAdsActivationRequired() {
        return monetizationConfiguration.getBoolean("trialAdsActivationRequired", false);
    }

    // ---- screens and plans offered ----------------------------------------------------------

    public static boolean isWelcomeScreenEnabled() {
        return monetizationConfiguration.getBoolean("welcomeScreenEnabled", true);
    }

    public static boolean isTermsNoticeEnabled() {
        return monetizationConfiguration.getBoolean("termsNoticeEnabled", true);
    }

    /**
     * Only paid plans are offered (no free, ads-based one).
     */
    public static boolean isPaidPlanOnly() {
        return monetizationConfiguration.getBoolean("paidPlanOnly", false);
    }

    public static boolean isAdsPlanEnabled() {
        return monetizationConfiguration.getBoolean("adsPlanEnabled", false);
    }

    public static boolean isAdsPlanOffered() {
        return monetizationConfiguration.getBoolean("adsPlanOffered", false);
    }

    public static boolean isAdsPlanEnforced() {
        return monetizationConfiguration.getBoolean("adsPlanEnforced", false);
    }

    public static boolean isAdsPlanListedSecond() {
        return monetizationConfiguration.getBoolean("adsPlanListedSecond", false);
    }

    public static boolean isAdsTrialRestricted() {
        return monetizationConfiguration.getBoolean("adsTrialRestricted", false);
    }

    public static boolean isConsiderFreeAppAsAlternative() {
        return monetizationConfiguration.getBoolean("considerFreeAppAsAlternative", false);
    }

    public static boolean isFeaturesPurchaseEnabled() {
        return monetizationConfiguration.getBoolean("featuresPurchaseEnabled", false);
    }

    public static boolean isPremiumPointsUserDeactivationAllowed() {
        return monetizationConfiguration.getBoolean("premiumPointsUserDeactivationAllowed", false);
    }

    /**
     * The ads-based plan can be taken: it is enabled and the ads engine is up.
     */
    public static boolean isAdsPlanAvailable() {
        return isAdsPlanEnabled() && isMonetizationReady();
    }

    /**
     * The user may switch to the ads-based plan from the paid one.
     */
    public static boolean isOptAdsPlanAllowed() {
        return monetizationConfiguration.getBoolean("optAdsPlanAllowed", false) && isAdsPlanAvailable();
    }

    /**
     * Both plans can be taken, so the user chooses.
     */
    public static boolean isPlanChoiceAvailable() {
        return isAdsPlanAvailable() && isStoreAvailable();
    }

    public static boolean isAdsPlanActive() {
        return isAdsPlanEnabled() && isAdsLicence();
    }

    // ---- store ----------------------------------------------------------------------------

    /**
     * The store answers: billing is set up and connected.
     */
    public static boolean isStoreAvailable() {
        return BillingManager.hasInstance() && BillingManager.isConnectedInstance();
    }

    /**
     * How many in-app products the user owns.
     */
    public static int getInAppPurchaseCount() {
        if (!BillingManager.hasInstance())
            return 0;
        return BillingManager.getInstance().getPurchases("inapp").size();
    }

    public static boolean hasInAppPurchases() {
        return getInAppPurchaseCount() > 0;
    }

    /**
     * The user bought the "request_no_ads" product.
     */
    public static boolean isNoAdsRequested() {
        return BillingManager.hasInstance() && BillingManager.getInstance().hasInappPurchase(SKU_NO_ADS);
    }

    // ---- ads and rewards ------------------------------------------------------------------

    /**
     * Ads are shown: the ads engine runs, may request ads, and nothing bought frees the user.
     */
    public static boolean isAdsEnabled() {
        MonetizationManager manager = MonetizationManager.getInstance();
        return manager != null && manager.isActive() && !isAdsFree();
    }

    /**
     * No ads for a user who holds a licence or bought the no-ads product.
     */
    public static boolean isAdsFree() {
        return hasActiveLicence() || isNoAdsRequested();
    }

    /**
     * Rewarded ads may be shown: the ads engine runs and may request ads (consent given where
     * needed).
     */
    public static boolean isRewardedAdAllowed() {
        MonetizationManager manager = MonetizationManager.getInstance();
        return manager != null && manager.isActive();
    }

    public static boolean isRewardedAdsEnabled() {
        return getRewardConfiguration().isRewardedAdSuggestionEnabled() && isRewardedAdAllowed();
    }

    public static boolean isMonetizationReady() {
        return MonetizationManager.isReady();
    }

    /**
     * The reward configuration last applied, else the configured initial one.
     */
    public static synchronized RewardConfiguration getRewardConfiguration() {
        if (rewardConfiguration == null)
            rewardConfiguration = monetizationConfiguration.getInitialRewardConfiguration(
                    new RewardConfiguration.RewardConfigurationBuilder().build());
        return rewardConfiguration;
    }

    public static RewardConfiguration copyRewardConfiguration() {
        return getRewardConfiguration().toBuilder().build();
    }

    /**
     * Puts the configuration in force. A configuration that turns both ads suggestions off
     * records the suggestion as dismissed; one that turns a suggestion on clears that. Returns
     * whether rewards for ads are now suggested (isRewardSuggestionActive).
     */
    public static synchronized boolean applyRewardConfig(RewardConfiguration configuration) {
        rewardConfiguration = configuration;
        store().putBoolean("reward_suggestion_dismissed", configuration != null
                && !configuration.isRewardedAdSuggestionEnabled() && !configuration.isInterstitialAdSuggestionEnabled());
        return isRewardSuggestionActive();
    }

    public static boolean isInterstitialSuggestionEnabled() {
        return getRewardConfiguration().isInterstitialAdSuggestionEnabled();
    }

    /**
     * Rewards for watching ads are suggested to a user who has no licence.
     */
    public static boolean isRewardSuggestionActive() {
        RewardConfiguration configuration = getRewardConfiguration();
        return (configuration.isRewardedAdSuggestionEnabled() || configuration.isInterstitialAdSuggestionEnabled())
                && !hasActiveLicence();
    }

    /**
     * A rewarded-ad suggestion is on and its interval has passed since the last ad shown.
     */
    public static boolean isRewardedAdsSuggestionPending() {
        RewardConfiguration configuration = getRewardConfiguration();
        if (!configuration.isRewardedAdSuggestionEnabled() || hasActiveLicence())
            return false;
        long last = store().getLong("last_ad_displayed_at", 0);
        return System.currentTimeMillis() - last >= configuration.rewardedAdSuggestionIntervalMillisec;
    }

    /**
     * Holds ads back for delayMillis from now; a truce already running further is kept unless
     * override.
     */
    public static void postponeAds(int delayMillis, boolean override) {
        long until = System.currentTimeMillis() + delayMillis;
        if (override || until > store().getLong("ads_postponed_until", 0))
            store().putLong("ads_postponed_until", until);
    }

    /**
     * Ads are being held back (see postponeAds).
     */
    public static boolean hasAdsTruce() {
        return System.currentTimeMillis() < store().getLong("ads_postponed_until", 0);
    }

    public static void markAdDisplayed() {
        store().putLong("last_ad_displayed_at", System.currentTimeMillis());
    }

    // ---- premium points -------------------------------------------------------------------

    public static boolean isPremiumPointsEnabled() {
        return PremiumAccessManager.isInitialized();
    }

    public static boolean isPointsEnabled() {
        return isPremiumPointsEnabled();
    }

    /**
     * The premium points, null while they are not set up.
     */
    public static PremiumAccessManager getPremiumPointsStore() {
        return PremiumAccessManager.isInitialized() ? PremiumAccessManager.getInstance() : null;
    }

    public static double getRemainingPremiumPoints() {
        PremiumAccessManager points = getPremiumPointsStore();
        return points == null ? 0 : points.getRewardAmount();
    }

    // ---- added with the billing screens ---------------------------------------------------

    /**
     * The class of the store screen, started by name: it lives with the screens, not with this
     * facade.
     */
    static final String BILLING_PRODUCTS_ACTIVITY = "com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity";

    /**
     * The monetization is set up: licences, trial and store managers exist.
     */
    public static boolean isInitialized() {
        return LicenceManager.isInitialized() && TrialManager.isInitialized() && BillingManager.hasInstance();
    }

    /**
     * Opens the store screen on its first page.
     */
    public static void openBillingProducts(android.app.Activity activity) {
        android.content.Intent intent = new android.content.Intent().setClassName(activity, BILLING_PRODUCTS_ACTIVITY);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * The user turned the ads suggestions off (the reward configuration last applied disables
     * both); a new suggestion request turns them on again.
     */
    public static boolean isSuggestionDismissed() {
        return store().getBoolean("reward_suggestion_dismissed", false);
    }

    /**
     * Asks for rewards for ads to be suggested on these events (e.g. "premium_feature_used"),
     * from now on.
     */
    public static void requestRewardSuggestion(String... events) {
        scheduleRewardSuggestions(events, 0);
    }

    /**
     * Asks for rewards for ads to be suggested on these events once delayMillis have passed.
     */
    public static void scheduleRewardSuggestions(String[] events, long delayMillis) {
        java.util.LinkedHashSet<String> all = new java.util.LinkedHashSet<>(getRewardSuggestionEvents());
        if (events != null)
            all.addAll(java.util.Arrays.asList(events));
        store().putString("reward_suggestion_events", android.text.TextUtils.join(",", all));
        store().putLong("reward_suggestion_at", System.currentTimeMillis() + Math.max(0, delayMillis));
        store().putBoolean("reward_suggestion_dismissed", false);
    }

    /**
     * Same as above; the callback runs on the main thread once the delay has passed (when the
     * suggestions become due).
     */
    public static void scheduleRewardSuggestions(String[] events, long delayMillis, Runnable callback) {
        scheduleRewardSuggestions(events, delayMillis);
        if (callback != null)
            QcmMaker.postToMainDelayed(callback, Math.max(0, delayMillis));
    }

    /**
     * When the requested reward suggestions start (or started); 0 when none was requested.
     */
    public static long getAutoEnableAdsSuggestionAt() {
        return store().getLong("reward_suggestion_at", 0);
    }

    /**
     * The events on which a reward suggestion was requested.
     */
    static java.util.List<String> getRewardSuggestionEvents() {
        String events = store().getString("reward_suggestion_events", "");
        return android.text.TextUtils.isEmpty(events) ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(java.util.Arrays.asList(events.split(",")));
    }

    /**
     * A requested reward suggestion is due: its time has come, it was not dismissed and rewards
     * are suggested to this user.
     */
    public static boolean isRewardSuggestionPending() {
        return !getRewardSuggestionEvents().isEmpty() && !isSuggestionDismissed()
                && System.currentTimeMillis() >= store().getLong("reward_suggestion_at", 0)
                && isRewardSuggestionActive();
    }

    /**
     * Applies the product's reward configuration (based on the one in force) and returns whether
     * rewards for ads are now suggested.
     */
    public static boolean refreshAdsSuggestion() {
        return applyRewardConfig(monetizationConfiguration.getProductRewardConfiguration(copyRewardConfiguration()));
    }

    /**
     * The user took the ads-based plan: it is enabled and its suggestions are on.
     */
    public static boolean isAdsPlanOptedIn() {
        return isAdsPlanEnabled() && !isSuggestionDismissed() && isRewardSuggestionActive();
    }

    /**
     * Premium points are worth suggesting: they are on, ads may be shown and nothing is bought.
     */
    public static boolean shouldSuggestPremiumPoints() {
        return isPremiumPointsEnabled() && isRewardedAdAllowed() && !hasActiveLicence();
    }

    /**
     * The trial offer gets its tip when the trial can still be started (not used yet).
     */
    public static boolean shouldShowTrialTip() {
        return !hasUsedTrial() && !hasActiveLicence();
    }

    /**
     * The licences fetched again; the promise then gives the MonetizationState.
     */
    public static promise.Promise fetchLicenceState() {
        app.io2.DeferredPromise deferred = new app.io2.DeferredPromise();
        if (!LicenceManager.isInitialized()) {
            deferred.resolve(getMonetizationState());
            return deferred;
        }
        licences().getLicenceTask().onFinally(result -> deferred.resolve(getMonetizationState()));
        return deferred;
    }

    /**
     * Registers the licence that an activation code holds (its JSON form). The promise gives the
     * registered Entitlement, or fails when the licence is not valid or no licence manager exists.
     */
    public static promise.Promise registerLicenceSimple(String rawLicence) {
        app.io2.DeferredPromise deferred = new app.io2.DeferredPromise();
        if (!LicenceManager.isInitialized()) {
            deferred.reject(new IllegalStateException("The licence manager is not initialized"));
            return deferred;
        }
        final Entitlement licence;
        try {
            licence = parseRawLicence(rawLicence);
        } catch (Exception e) {
            deferred.reject(e);
            return deferred;
        }
        if (licence == null) {
            deferred.reject(new IllegalArgumentException("The activation code holds no licence"));
            return deferred;
        }
        promise.BasePromise saving = licences().setLicence(licence);
        saving.onError(error -> deferred.reject(new InvoiceException((Throwable) error, licence)));
        if (saving instanceof promise.Promise)
            ((promise.Promise) saving).onSuccess(ignored -> deferred.resolve(licence));
        return deferred;
    }

    /**
     * A licence string of an activation code: its JSON form, or that form obfuscated (then read
     * through SecureStore's decoder, as ActivationCode.parseLicence does).
     */
    static Entitlement parseRawLicence(String rawLicence) {
        try {
            Entitlement licence = Entitlement.fromJson(rawLicence);
            if (licence != null)
                return licence;
        } catch (RuntimeException notJson) {
            // obfuscated: decoded below
        }
        return Entitlement.fromJson(com.solrozo.qcm.monetizations.core.SecureStore.decodeObfuscated(rawLicence));
    }

    /**
     * Registers again the licence of an invoice (as registerLicenceSimple reads it); a target or
     * type given replaces the invoice's own. onInvoice hears the invoice before it is registered.
     */
    public static promise.Promise restore(String invoice, String target, String type, callbacks.ResultCallback2 onInvoice) {
        final Entitlement read;
        try {
            read = parseRawLicence(invoice);
        } catch (Exception e) {
            return app.io2.PromiseFactory2.reject(e);
        }
        if (read == null)
            return app.io2.PromiseFactory2.reject(new IllegalArgumentException("The invoice holds no licence"));
        Entitlement licence = target == null && type == null ? read : new Entitlement(target != null ? target : read.target,
                type != null ? type : read.type, read.sku, read.signature, read.autoRenewal, read.createdAt, read.expiresAt,
                read.inGrace, new java.util.HashMap<>(read.extras));
        if (onInvoice != null)
            onInvoice.onComplete(licence);
        return registerLicenceSimple(licence.toString());
    }

    /**
     * The licence in force now ends at expiresAt (its other terms kept).
     */
    public static void setExpiration(long expiresAt) {
        Entitlement licence = getCurrentLicence();
        if (licence != null)
            licences().setLicence(licence.target, licence.type, licence.sku, expiresAt, new java.util.HashMap<>(licence.extras));
    }

    /**
     * The user cannot go on without a new licence: none is in force, nor a trial.
     */
    public static boolean cannotGoForward() {
        return !isPremium();
    }

    /**
     * A purchase the store refused: its payload (the invoice, an Entitlement) and the reasons
     * (bits, REASON_EXPIRED: the invoice's time ran out).
     */
    public static class PurchaseException extends Exception {
        public static final int REASON_EXPIRED = 2;
        final Object payload;
        final int reasons;

        public PurchaseException(String message, Object payload, int reasons) {
            super(message);
            this.payload = payload;
            this.reasons = reasons;
        }

        public <T> T getPayload(Class<T> type) {
            return type.isInstance(payload) ? type.cast(payload) : null;
        }

        public boolean hasReason(int reason) {
            return (reasons & reason) == reason;
        }
    }

    /**
     * A licence (the invoice of a payment or a code) that was read but could not be registered.
     */
    public static class InvoiceException extends Exception {
        public final Entitlement invoice;

        public InvoiceException(Throwable cause, Entitlement invoice) {
            super(cause);
            this.invoice = invoice;
        }
    }

    /**
     * How a failed payment may be retried: validity, how long (ms) the retry is offered after the
     * failure; -1 for as long as the dialog shows.
     */
    public static class PaymentOptions {
        final long validity;

        PaymentOptions(long validity) {
            this.validity = validity;
        }

        public long getValidity() {
            return validity;
        }

        public static class Builder {
            long validity;

            public Builder setValidity(long validity) {
                this.validity = validity;
                return this;
            }

            public PaymentOptions build() {
                return new PaymentOptions(validity);
            }
        }
    }

    // ---- rewarded ads -----------------------------------------------------------------------

    /**
     * The ad unit of the rewarded ads that earn premium points ("rewardedAdUnitId" of the
     * monetization configuration).
     */
    static String getRewardedAdUnitId() {
        return monetizationConfiguration.getString("rewardedAdUnitId");
    }

    /**
     * The reward of the rewarded ad already loaded, null when none is.
     */
    public static com.solrozo.qcm.monetizations.core.RewardManager.RewardItem getRewardedAdStatus() {
        if (!com.solrozo.qcm.monetizations.core.RewardManager.isInstanceCreated())
            return null;
        return com.solrozo.qcm.monetizations.core.RewardManager.getInstance().getRewardItem(getRewardedAdUnitId());
    }

    /**
     * Loads the rewarded ad (or takes the loaded one); the promise gives its RewardItem.
     */
    public static promise.Promise loadRewardedAd() {
        if (!com.solrozo.qcm.monetizations.core.RewardManager.isInstanceCreated())
            return app.io2.PromiseFactory2.reject(new IllegalStateException("The ads engine is not started"));
        return com.solrozo.qcm.monetizations.core.RewardManager.getInstance().getRewardItemTask(getRewardedAdUnitId());
    }

    /**
     * Shows the rewarded ad; its reward goes to the premium points.
     */
    public static processing.Promise showRewardedAd(android.app.Activity activity) {
        return com.solrozo.qcm.monetizations.core.RewardManager.getInstance().showRewarded(activity, getRewardedAdUnitId());
    }

    /**
     * Shows the rewarded ad that gave this reward item.
     */
    public static processing.Promise showRewardedAd(android.app.Activity activity,
                                                    com.solrozo.qcm.monetizations.core.RewardManager.RewardItem item) {
        String unitId = item != null && item.adUnitId != null ? item.adUnitId : getRewardedAdUnitId();
        return com.solrozo.qcm.monetizations.core.RewardManager.getInstance().showRewarded(activity, unitId);
    }

    /**
     * Loads then shows a rewarded ad on the current screen (when the activity filters accept it);
     * the promise settles with the show.
     */
    public static promise.Promise requestRewardedAd() {
        final app.io2.DeferredPromise deferred = new app.io2.DeferredPromise();
        final android.app.Activity activity = QcmMaker.getInstance().getCurrentActivity();
        if (!isActivityAccepted(activity)) {
            deferred.reject(new IllegalStateException("No screen to show the ad on"));
            return deferred;
        }
        loadRewardedAd().onError(deferred::reject)
                .onSuccess(item -> deferred.forwardTo(showRewardedAd(activity,
                        (com.solrozo.qcm.monetizations.core.RewardManager.RewardItem) item)));
        return deferred;
    }

    /**
     * Gives the monetization state to its subscribers: once fetched, then at every licence change.
     */
    public static class StateProvider {

        /**
         * Receives the monetization state.
         */
        public interface Subscriber {
            void onState(MonetizationState state);
        }

        public void subscribe(Subscriber subscriber) {
            fetchLicenceState().onSuccess(state -> subscriber.onState((MonetizationState) state));
            if (LicenceManager.isInitialized())
                licences().addChangeListener(licence -> subscriber.onState(getMonetizationState()));
        }
    }

    static final StateProvider STATE_PROVIDER = new StateProvider();

    public static StateProvider getStateProvider() {
        return STATE_PROVIDER;
    }

    /**
     * Time left in the trial, in ms: the trial end minus the trial's server-adjusted now; 0 when no
     * trial is known or it is over.
     */
    public static long getTrialTimeLeftMillis() {
        TrialManager trial = getBillingState();
        com.solrozo.qcm.monetizations.core.TrialInfo info = trial == null ? null : trial.getInfo();
        if (info == null) {
            return 0;
        }
        return Math.max(0, info.getTrialEndMillis() - info.getRemainingMillis());
    }

    /**
     * The host of the premium-points pages and of the gated features' settings (app.editor.ScreenHost),
     * null before the application is created.
     */
    public static app.editor.ScreenHost getSyncStore() {
        return app.editor.ScreenHost.getInstance();
    }

    /**
     * Asks the licence server for an ad-free period paid with premium points.
     */
    public static promise.Promise requestExchangeAdsFree() {
        return requestExchange("ads_free");
    }

    /**
     * Asks the licence server for a temporary licence paid with premium points.
     */
    public static promise.Promise requestExchangePremiumPass() {
        return requestExchange("premium_pass");
    }

    /**
     * Stand-in for the licence server's exchange, which is not part of this app: it always refuses.
     */
    static promise.Promise requestExchange(String offer) {
        return app.io2.PromiseFactory2.reject(new errors.LicenceException("The licence server refused the exchange", offer));
    }

    /**
     * Tells whether the monetization may act on an activity (ask the ads consent there, show an
     * ad or a reward suggestion on it).
     */
    public interface ActivityFilter {
        boolean accept(android.app.Activity activity);
    }

    static final java.util.List<ActivityFilter> ACTIVITY_FILTERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Adds a filter; from now on an activity must also be accepted by it (see isActivityAccepted).
     */
    public static void addActivityFilter(ActivityFilter filter) {
        if (filter != null && !ACTIVITY_FILTERS.contains(filter))
            ACTIVITY_FILTERS.add(filter);
    }

    /**
     * Removes a filter added with addActivityFilter.
     */
    public static void removeActivityFilter(ActivityFilter filter) {
        ACTIVITY_FILTERS.remove(filter);
    }

    /**
     * The monetization may act on this activity: it is not null and every filter added accepts it
     * (any activity when none is added).
     */
    public static boolean isActivityAccepted(android.app.Activity activity) {
        if (activity == null)
            return false;
        for (ActivityFilter filter : ACTIVITY_FILTERS) {
            if (!filter.accept(activity))
                return false;
        }
        return true;
    }

    /**
     * Starts the monetization engines (ads, licences, the look for an existing activation) when
     * they are not yet; the promise settles once they run.
     */
    public static promise.Promise createAdsTask() {
        EngineInitializer initializer = EngineInitializer.getInstance(QcmMaker.getInstance());
        initializer.initialize(null);
        return initializer;
    }

    // ---- ads on the app's events ----------------------------------------------------------

    /**
     * Told of what the monetization does: an ad asked for on an event of the app
     * (EVENT_AD_SHOWN, the event's name) or a licence change (EVENT_LICENCE_CHANGED, the licence).
     */
    public interface EventListener {
        void onEvent(int type, toolkit.EventData event);
    }

    public static final int EVENT_AD_SHOWN = 1, EVENT_LICENCE_CHANGED = 2;
    static final java.util.List<EventListener> EVENT_LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    static LicenceManager.LicenceListener licenceRelay;

    public static synchronized void addEventListener(EventListener listener) {
        if (licenceRelay == null && LicenceManager.isInitialized())
            licences().addLicenceListener(licenceRelay = licence -> dispatchEvent(EVENT_LICENCE_CHANGED, licence));
        if (listener != null && !EVENT_LISTENERS.contains(listener))
            EVENT_LISTENERS.add(listener);
    }

    public static void removeEventListener(EventListener listener) {
        EVENT_LISTENERS.remove(listener);
    }

    static void dispatchEvent(int type, Object... data) {
        for (EventListener listener : EVENT_LISTENERS)
            listener.onEvent(type, new toolkit.EventData(data));
    }

    /**
     * Shows an ad (an interstitial or a rewarded one) when an event of the app calls for it.
     */
    public static class AdHandler {
        final boolean rewarded;

        AdHandler(boolean rewarded) {
            this.rewarded = rewarded;
        }

        /**
         * Asks for the ad on the screen in front when a reward suggestion for that event is due,
         * ads of this kind are suggested and not held back; true when it did.
         */
        public boolean handle(String event) {
            android.app.Activity activity = QcmMaker.getInstance().getCurrentActivity();
            boolean suggested = rewarded ? getRewardConfiguration().isRewardedAdSuggestionEnabled() : isInterstitialSuggestionEnabled();
            if (!suggested || !isRewardSuggestionPending() || !getRewardSuggestionEvents().contains(event) || hasAdsTruce()
                    || !isActivityAccepted(activity) || !com.solrozo.qcm.monetizations.core.RewardManager.isInstanceCreated())
                return false;
            if (rewarded)
                requestRewardedAd();
            else
                com.solrozo.qcm.monetizations.core.RewardManager.getInstance().showInterstitial(activity,
                        monetizationConfiguration.getString("interstitialAdUnitId"), event, 0);
            markAdDisplayed();
            dispatchEvent(EVENT_AD_SHOWN, event);
            return true;
        }
    }

    static final AdHandler INTERSTITIAL_TEST_HANDLER = new AdHandler(false), REWARDED_AD_HANDLER = new AdHandler(true);

    /**
     * The interstitial ads of the player's events (e.g. "test_reset").
     */
    public static AdHandler getInterstitialTestHandler() {
        return INTERSTITIAL_TEST_HANDLER;
    }

    public static AdHandler getRewardedAdHandler() {
        return REWARDED_AD_HANDLER;
    }
}
