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

        MonetizationState(Entitlement licence, boolean adsSuggested, boolean interstitialEnabled, double premiumPointsCount) {
            this.licence = licence;
            this.licenceAvailable = licence != null;
            this.adsSuggested = adsSuggested;
            this.interstitialEnabled = interstitialEnabled;
            this.premiumPointsCount = premiumPointsCount;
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

    public static boolean hasAdsLicence() {
        return isAdsLicence();
    }

    public static boolean isRewardedAdsLicenced() {
        return isAdsLicence();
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

    /**
     * A licence bought from the store is in force: the app is monetized for this user.
     */
    public static boolean isMonetizationActive() {
        return hasActiveLicence();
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

    public static boolean hasTrialStrategy(TrialStrategy strategy) {
        return isTrialStrategy(strategy);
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
     * The paid plan can be bought: the store answers.
     */
    public static boolean isStandardPlanAvailable() {
        return isStoreAvailable();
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
        return isAdsPlanAvailable() && isStandardPlanAvailable();
    }

    /**
     * The user is on the ads-based plan: a licence earned by ads is in force.
     */
    public static boolean isAdsPlanSubscribed() {
        return isAdsLicence();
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

    public static boolean isMonetizationAvailable() {
        return isStoreAvailable();
    }

    public static boolean isInAppPurchaseAvailable() {
        return isStoreAvailable();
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

    public static synchronized void applyRewardConfig(RewardConfiguration configuration) {
        rewardConfiguration = configuration;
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

    /**
     * The host of the premium-points pages and of the gated features' settings (app.editor.ScreenHost),
     * null before the application is created.
     */
    public static app.editor.ScreenHost getSyncStore() {
        return app.editor.ScreenHost.getInstance();
    }
}
