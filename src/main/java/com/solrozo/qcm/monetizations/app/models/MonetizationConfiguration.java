/*
 * Reads monetization settings from a bundle under fixed keys and falls back to defaults for absent
 * entries. Each reward configuration comes from a nested bundle. Any field that nested bundle
 * lacks keeps the caller's default, and the result is rebuilt from that default's builder.
 */
package com.solrozo.qcm.monetizations.app.models;

import com.quasatro.core.utils.Bundle;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The monetization settings received from the remote configuration, one entry per setting. A
 * setting that was not received gives the default the caller passes (or none).
 */
public class MonetizationConfiguration extends Bundle {

    /**
     * An absent entry counts as false.
     */
    public boolean shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet() {
        return getBoolean("freeGrantedAdsBasedPremiumFeaturesRequireInternet", false);
    }

    public List<String> getAdsBasedFreeGrantedFeatureNames() {
        List<String> names = get("adsBasedFreeGrantedFeatureNames", List.class);
        // An absent entry yields a new empty list, so callers can iterate without a null check.
        return names != null ? names : new ArrayList<>();
    }

    public Bundle getMaxRewardSuggestedPremiumPointBundle() {
        return getBundle("maxRewardSuggestedPremiumPoint");
    }

    public Monetizer.RewardConfiguration getProductRewardConfiguration(Monetizer.RewardConfiguration defaultValue) {
        return getRewardConfiguration("productRewardConfiguration", defaultValue);
    }

    public Monetizer.RewardConfiguration getInitialRewardConfiguration(Monetizer.RewardConfiguration defaultValue) {
        return getRewardConfiguration("initialRewardConfiguration", defaultValue);
    }

    /**
     * The default is returned as is when the nested bundle is missing. Otherwise it must be
     * non-null, because its builder and fields supply every fallback.
     */
    Monetizer.RewardConfiguration getRewardConfiguration(String key, Monetizer.RewardConfiguration defaultValue) {
        Bundle bundle = getBundle(key);
        if (bundle == null)
            return defaultValue;
        // For example, a nested bundle holding only rewardedAdSuggestionIntervalMillisec replaces
        // that interval, while the interstitial flag and interval keep the default's values.
        return defaultValue.toBuilder()
                .setRewardForInterstitialAdsSupported(bundle.getBoolean("rewardForInterstitialAdsSupported", defaultValue.rewardForInterstitialAdsSupported))
                .setInterstitialAdSuggestionIntervalMillisec(bundle.getLong("interstitialAdSuggestionIntervalMillisec", defaultValue.interstitialAdSuggestionIntervalMillisec))
                .setRewardedAdSuggestionIntervalMillisec(bundle.getLong("rewardedAdSuggestionIntervalMillisec", defaultValue.rewardedAdSuggestionIntervalMillisec))
                .build();
    }
}
