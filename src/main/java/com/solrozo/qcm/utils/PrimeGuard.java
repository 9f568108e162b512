/*
 * Sets the maximum reward that RewardManager may grant for rewarded ads. It recomputes that cap
 * from premium points, earned and spent balances, points earned this half-day, licence state,
 * purchase count and days of uptime. install builds the singleton, and init hooks it to bus
 * events, engine events, reward callbacks, activity starts and finished ad tasks. Every trigger
 * ends in the synchronized applyRewardLevel. That method first consumes any pendingLevel;
 * otherwise it runs decideWithQuestions or decideBasic, which step down a ladder of point
 * thresholds, apply overrides, run applySmartRetake and, on most paths, store a nine-value
 * snapshot.
 */
package com.solrozo.qcm.utils;

import promise.Promise;

import app.io2.ProcessPromise;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.editor.ScreenHost;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.PremiumAccessManager;
import com.solrozo.qcm.monetizations.core.RewardManager;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.utils.Bundle;

import data.DataManager;
import cache.CacheStore;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import helpers.DateUtils;
import utils.ResourceUtils;

import events.EventBus;
import toolkit.EventData;

import process.ProcessTask;

import listeners.ProcessListener;

import tasks.BackgroundTask;

public class PrimeGuard  implements EventBus.EventListener, Application.ActivityLifecycleCallbacks {

    /**
     * Set only by install; getInstance returns null until install has run.
     */
    static PrimeGuard instance;
    private final Application application;
    /**
     * Assigned in init from QcmMaker. It holds the welcome amount, the half-day key and points,
     * and the points-since-last-active counter.
     */
    CacheStore prefs;
    /**
     * The last delayed checkOnActivity posted by onActivityStarted, kept so the next start can
     * cancel it; only the latest start within one second gets checked.
     */
    Runnable pendingCheck;

    /**
     * Set once by markRewarded and never cleared in this class; written into snapshot slot 7 as
     * 1.0 or 0.0.
     */
    boolean rewarded = false;

    private PrimeGuard(Application application) {
        this.application = application;
        init();
    }

    /**
     * welcomePoints is loaded lazily by getWelcomePoints. todayPoints is the running total for the
     * current half-day, restored in init. totalPoints sums positive non-welcome rewards for this
     * process only and is not persisted.
     */
    private double welcomePoints, todayPoints, totalPoints;

    /**
     * Order of the nine slots: resulting max reward, premium points (after any import adjustment),
     * earned this session, current balance, pending balance, pending percentage, todayPoints,
     * rewarded flag, licence flag. It starts empty so getSnapshotOrRefresh can tell that no
     * decision has run yet.
     */
    volatile double[] lastSnapshot = {};

    /**
     * Zero means no check has happened yet; checkOnActivity does nothing until some check has
     * stamped this value.
     */
    volatile long lastCheckTime = 0;

    /**
     * Bound to the main looper, so the delayed activity checks run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stamps lastCheckTime before the background work starts, so checkOnActivity stays quiet for
     * the next five minutes even while this check is still running. The promise result is the max
     * reward left after the check.
     */
    private Promise startAsyncCheck() {
        lastCheckTime = System.currentTimeMillis();
        return ProcessPromise.executeDefault(new BackgroundTask<Double>() {
            @Override
            protected Double doInBackground(ProcessTask.PromiseArgs pArgs) {
                checkReward();
                return RewardManager.getInstance().getRewardedMaxReward();
            }
        });
    }

    /**
     * Used when none of the sync-store flags tested in applyRewardLevel is enabled. The branches
     * cascade, so each later level only sees users who failed every earlier test. Example: with
     * 120 premium points, the first test (150) fails and the second (100) passes. A level1 value
     * is then picked, and rewarded is marked if at most 30% of the balance is pending.
     */
    private void decideBasic(RewardManager manager, double currentBalance, double pendingBalance) {
        double premiumPoints = PremiumAccessManager.getInstance().getPoints();
        boolean hasSubscription = Monetizer.hasActiveLicence();

        double pendingPercentage = ratio(pendingBalance, currentBalance);

        // 20 when more than 2 welcome points were granted, otherwise 30; it is read only by the
        // level4 test.
        double minQuestions = getWelcomePoints() > 2 ? 20 : 30;
        // Negative when the balance is below the welcome amount.
        double earnedInCurrentSession = currentBalance - getWelcomePoints();

        Random random = new Random();

        // Escalade du niveau selon points premium

        if (150 < premiumPoints) {
            // Above 150 points the cap is fixed at 2 with no pick; rewarded is marked above 200
            // points or when under half the balance is pending.
            manager.setMaxReward(2);
            if (200 < premiumPoints || pendingPercentage < .5) {
                markRewarded();
            }
        } else if (100 < premiumPoints || (80 < premiumPoints && (currentBalance > 300 || pendingPercentage < .5))) {
            // suggestedLevels may swap in a configured list for this key. The default list here
            // holds nine 2s and one 3.
            manager.setMaxReward(AppLinkUtils.pickRandomFromArray(suggestedLevels(manager, "level1", 2, 2, 2, 2, 3, 2, 2, 2, 2, 2)));
            if (pendingPercentage <= 0.3) {
                markRewarded();
            }
        } else if (hasSubscription && currentBalance > 150 && ( prefs.getDouble("e_p_points_since_last_active_l", 0) > ( currentBalance > 200 ? 10 : 25 ) || premiumPoints > 80 ) &&
                (premiumPoints < 10 || (30 < premiumPoints && random.nextBoolean()) || 40 < premiumPoints || random.nextBoolean())) {
            // Needs a licence, a balance over 150, and either a since-last-active counter above 10
            // (balance over 200) or 25, or over 80 points. Then below 10 or above 40 points always
            // passes; from 10 to 30 it needs one coin flip, and above 30 up to 40 it passes on
            // either of two flips.
            manager.setMaxReward(AppLinkUtils.pickRandomFromArray(suggestedLevels(manager, "level2", 2, 2, 2, 2, 3, 2, 2, 2, 3, 2)));
        } else if ((80 < premiumPoints) || (60 <= premiumPoints && hasSubscription)) {
            // Reached with more than 80 points or, with a licence, at least 60.
            manager.setMaxReward(AppLinkUtils.pickRandomFromArray(suggestedLevels(manager, "level3", 2, 3, 3, 3, 3, 3, 2, 2, 3, 2)));
        } else if (75 < premiumPoints || (minQuestions <= earnedInCurrentSession && pendingPercentage <= 0.35) ||
                (60 < premiumPoints && pendingPercentage < 0.25)) {
            // Also reached without enough points when the session earned at least minQuestions and
            // no more than 35% of the balance is pending.
            manager.setMaxReward(AppLinkUtils.pickRandomFromArray(suggestedLevels(manager, "level4", 2, 2, 3, 2, 3, 3, 4, 2, 2, 2)));
        } else if (60 < premiumPoints ||(45 < premiumPoints && premiumPoints < 50) ||
                (hasSubscription && 20 < premiumPoints && premiumPoints < 57)) {
            // The default list ends with -1, which is returned unchanged here. Only configured
            // lists have -1 replaced by the current cap.
            manager.setMaxReward(AppLinkUtils.pickRandomFromArray(suggestedLevels(manager, "level5", 3, 3, 5, 3, 3, 4, 3, 3, 3, -1)));
        } else if (manager.getRewardedMaxReward() >= 0) {
            // No level matched: the cap becomes -1, written only when it is not already negative.
            manager.setMaxReward(-1);
        }

        long elapsed = DataManager.getUptime(TimeUnit.DAYS);

        // Définition de la récompense max selon jours et points

        if ((elapsed > 18 && currentBalance > 150) ||
                (elapsed <= 14 && currentBalance > 250) ||
                (elapsed <= 7 && currentBalance > 300)) {

            // The uptime override replaces the cap only when it is zero or less or above 3. Slot
            // five holds the current cap cast to int, so keeping it is one of the options.
            if ( manager.getRewardedMaxReward() <= 0 || manager.getRewardedMaxReward() > 3)
            manager.setMaxReward(AppLinkUtils.pickRandomFromArray(suggestedLevels(manager, "level6",3, 3, 3, 3, (int) manager.getRewardedMaxReward(),3, 3, 3, 3, 2, 3)));

        }


        // Runs after all overrides so the snapshot records the final cap, including any raise made
        // for the retake screen.
        applySmartRetake(manager, currentBalance, pendingBalance, premiumPoints);


        lastSnapshot = new double[]{
                manager.getRewardedMaxReward(),
                premiumPoints,
                earnedInCurrentSession,
                currentBalance,
                pendingBalance,
                pendingPercentage,
                todayPoints,
                rewarded ? 1.0 : 0.0,
                hasSubscription ? 1.0 : 0.0,
        };

    }

    /**
     * Used when an import or QCM change flag is set. It first totals the primary and secondary
     * variable points over all sync pages and may take that total off the premium points. It then
     * runs the same ladder shape with lower thresholds and mostly level-1 lists, then half-day
     * overrides, then purchase-count rules.
     */
    private void decideWithQuestions(RewardManager manager, double currentBalance, double pendingBalance) {
        // Slot 0 sums primary variable points, slot 1 secondary ones.
        final double[] importedQuestion = new double[]{0, 0};

        for (ScreenHost.Page page : (Collection<ScreenHost.Page>) Monetizer.getSyncStore().getPages()) {
            ScreenHost.PageVariable qV = page.getPrimaryVariable();
            ScreenHost.PageVariable kV = page.getSecondaryVariable();
            if (qV != null) {
                importedQuestion[0] += qV.getPoints();
            }

            if (kV != null) {
                importedQuestion[1] += kV.getPoints();
            }
        }

        final double diff = Math.abs(importedQuestion[0] - importedQuestion[1]);

        double premiumPoints = PremiumAccessManager.getInstance().getPoints();
        // && binds tighter than ||, so this adjusts when the primary total lies within 10..30, or
        // when there are any secondary points. Example: primary 25 and secondary 5 give diff 20,
        // which is above 10, so 25 is subtracted and 80 premium points become 55.
        if (10 <= importedQuestion[0] && importedQuestion[0] <= 30 || importedQuestion[1] > 0) {
            premiumPoints = premiumPoints - (diff > 10 ? importedQuestion[0] : importedQuestion[1]);
        }
        boolean hasSubscription = Monetizer.hasActiveLicence();

        double pendingPercentage = ratio(pendingBalance, currentBalance);
        double earnedInCurrentSession = currentBalance - getWelcomePoints();

        Random random = new Random();

        if (70 < premiumPoints) {
            // Above 70 the cap is 2 if more than half is pending, else 1. Rewarded is marked above
            // 90 or when under half is pending, and from 115 points the cap is forced to 1.
            manager.setMaxReward(pendingPercentage > 0.5 ? 2 : 1);
            if (90 < premiumPoints || pendingPercentage < .5) {
                markRewarded();
                if (115 <= premiumPoints) {
                    manager.setMaxReward(1);
                }
            }
        } else if (50 < premiumPoints || (40 < premiumPoints && (currentBalance > 150 || pendingPercentage < .5))) {
            manager.setMaxReward(AppLinkUtils.pickRandomOrDefault(suggestedLevels(manager, "level1", 1, 3, 1, 1, 2, 1, 1, 2, 1, 1)));
            if (pendingPercentage <= 0.3) {
                markRewarded();
            }
        } else if (
                hasSubscription && currentBalance > 60 && ( prefs.getDouble("e_p_points_since_last_active_l", 0) > ( currentBalance > 100 ? 7 : 14 ) || premiumPoints > 30) &&
                        (( premiumPoints < 5 && todayPoints >= 5 ) || (15 < premiumPoints && random.nextBoolean()) || 20 < premiumPoints ||
                                random.nextBoolean())) {
            // The below-5-points alternative here also needs at least 5 points earned this
            // half-day.
            manager.setMaxReward(AppLinkUtils.pickRandomOrDefault(suggestedLevels(manager, "level2",1, 1, 1, 2, 2, 1, 1, 1, 2, 1)));
        } else if ((20 < premiumPoints) || hasSubscription) {
            // Every licence holder who gets this far lands here, so later branches only see users
            // without a licence.
            manager.setMaxReward(AppLinkUtils.pickRandomOrDefault(suggestedLevels(manager, "level3",1, 2, 3, 2, 2, 2, 1, 1, 2, 1)));
        } else if ((15 <= earnedInCurrentSession && pendingPercentage <= 0.35) ||
                (pendingPercentage < 0.25)) {
            manager.setMaxReward(AppLinkUtils.pickRandomOrDefault(suggestedLevels(manager, "level4",1, 1, 2, 1, 2, 2, 3, 1, 1, 1)));
        } else if (premiumPoints < 25) {
            manager.setMaxReward(AppLinkUtils.pickRandomOrDefault(suggestedLevels(manager, "level5",2, 2, 4, 2, 2, 3, 2, 2, 2, -1)));
        } else if (manager.getRewardedMaxReward() >= 0) {
            manager.setMaxReward(-1);
        }

       long elapsedDays = DataManager.getUptime(TimeUnit.DAYS);

        // Parsed as: enough half-day points, OR (a balance-and-uptime condition AND (premium at
        // least 40, or 45 when today is under 10, or under 30% pending)).
        if ((todayPoints >= 15 || (pendingPercentage < 0.6 && todayPoints > 10) ) ||  ((elapsedDays > 18 && currentBalance > 75) ||
                (elapsedDays <= 14 && currentBalance > 125) ||
                (currentBalance > 150)) && (premiumPoints >= (todayPoints >= 10 ? 40 : 45) || pendingPercentage < .3))  {

            double currentReward = manager.getRewardedMaxReward();

            // The cap is replaced only when it is zero or less or above 2.
            if ( currentReward <= 0 || currentReward > 2) {
                // These early returns skip applySmartRetake and leave the previous snapshot in
                // place.
                if (todayPoints >= 25 && premiumPoints >= 5) {
                    manager.setMaxReward(1);
                    return;
                }

                // Runs only when the configuration says ad-granted premium features don't require
                // internet.
                if (!Monetizer.getMonetizationConfiguration().shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet()) {
                    long lastHelper = Monetizer.getAutoEnableAdsSuggestionAt();

                    // 3 * 60 * 60 * 1000 = 10,800,000 ms, so the cap becomes 1 within three hours
                    // of the suggestion (with 30+ points and 10+ today), or on the same calendar
                    // day with 40+ points.
                    if (lastHelper > 0 && (( System.currentTimeMillis() - lastHelper < (3 * 60 * 60 * 1000) && premiumPoints >= 30 && todayPoints >= 10 ) || ( DateUtils.isToday(lastHelper) && premiumPoints >= 40 ))) {
                        manager.setMaxReward(1);
                        return;
                    }
                }

                // This replaces slot five of the level6 list: 1 if more than 5 points were earned
                // today, else 2. Otherwise the current cap is used as is.
                if (pendingPercentage < 0.3) {
                    if (premiumPoints > 55) {
                        currentReward = todayPoints > 5 ? 1 : 2;
                    }
                }

                manager.setMaxReward(AppLinkUtils.pickRandomOrDefault(suggestedLevels(manager, "level6",2, 1, 1, 1, (int) currentReward, 1, 2, 2, 2, 1, 2)));
            }
        }

        int purchaseCount = Monetizer.getInAppPurchaseCount();

        // Captured before the purchase rules and used by the step-down test below.
        double currentMaxReward = manager.getRewardedMaxReward();

        // At most one purchase and either an ads licence or a balance under 100: stop here,
        // skipping the purchase and step-down rules.
        if ( purchaseCount <= 1 && ( Monetizer.isAdsLicence() || currentBalance < 100 )) {
            applySmartRetake(manager, currentBalance, pendingBalance, premiumPoints);
            lastSnapshot = new double[]{
                    manager.getRewardedMaxReward(),
                    premiumPoints,
                    earnedInCurrentSession,
                    currentBalance,
                    pendingBalance,
                    pendingPercentage,
                    todayPoints,
                    rewarded ? 1.0 : 0.0,
                    hasSubscription ? 1.0 : 0.0,
            };
            return;
        }

        // Three or more purchases force a cap of 1 when premium points or today's points clear the
        // thresholds.
        if ( purchaseCount >= 3 ) {
            if ( premiumPoints >= 45 ) {
                manager.setMaxReward(1);
                applySmartRetake(manager, currentBalance, pendingBalance, premiumPoints);
                lastSnapshot = new double[]{
                        manager.getRewardedMaxReward(),
                        premiumPoints,
                        earnedInCurrentSession,
                        currentBalance,
                        pendingBalance,
                        pendingPercentage,
                        todayPoints,
                        rewarded ? 1.0 : 0.0,
                        hasSubscription ? 1.0 : 0.0,
                };
                return;
            } else if ( todayPoints >= 7 || ( todayPoints >= 5 && pendingPercentage < 0.7 ) || ( todayPoints >= 3 && pendingPercentage < 0.5 ) ) {
                manager.setMaxReward(1);
                applySmartRetake(manager, currentBalance, pendingBalance, premiumPoints);
                lastSnapshot = new double[]{
                        manager.getRewardedMaxReward(),
                        premiumPoints,
                        earnedInCurrentSession,
                        currentBalance,
                        pendingBalance,
                        pendingPercentage,
                        todayPoints,
                        rewarded ? 1.0 : 0.0,
                        hasSubscription ? 1.0 : 0.0,
                };
                return;
            }
        }

        // Lowers the cap by one when it is at least 2 and enough was earned. Example: cap 3 and 8
        // points today satisfy the second test, so the cap becomes 2.
        if ( ( todayPoints >= 10 || ( todayPoints >= 7 && currentMaxReward > 2 ) || ( todayPoints >= 3 && premiumPoints >= 47 ) || premiumPoints >= 50 ) && currentMaxReward >= 2 ) {
            manager.setMaxReward( currentMaxReward - 1 );
        }

        applySmartRetake(manager, currentBalance, pendingBalance, premiumPoints);
        lastSnapshot = new double[]{
                manager.getRewardedMaxReward(),
                premiumPoints,
                earnedInCurrentSession,
                currentBalance,
                pendingBalance,
                pendingPercentage,
                todayPoints,
                rewarded ? 1.0 : 0.0,
                hasSubscription ? 1.0 : 0.0,
        };
    }

    /**
     * Returns the date with suffix -1 for hours 0 to 12 and -2 for hours 13 to 23, so 12:30 still
     * counts as the first half. It decides whether stored todayPoints are still current.
     */
    private String todayKey() {

        Date today = new Date();
        String tY = new SimpleDateFormat("yyy-MM-dd").format(today);
        int hour = ResourceUtils.toInt((new SimpleDateFormat("HH")).format(today));
        if (hour <= 12) {
            return tY + "-1";
        } else {
            return tY + "-2";
        }
    }

    /**
     * Watches finished RewardManager ad tasks; init registers it. A finished interstitial starts
     * an async check.
     */
    private final ProcessListener processListener = new ProcessListener() {
        @Override
        public void onProcessEnqueued(processing.Promise task, String pName) {


        }

        @Override
        public void onProcessFinished(processing.Promise task, String pName) {
            if (task instanceof RewardManager.AdShowTask){
                if (task instanceof RewardManager.InterstitialShowTask) {
                    startAsyncCheck();
                }

                RewardManager.RewardItem rewardItem = (RewardManager.RewardItem) task.getResult();

                if ( rewardItem != null && rewardItem.amount > 0 ) {

                    // Comparing with lastLevel before it is updated detects two reward amounts of
                    // 1 in a row. Below 15 points this queues a one-time cap of 2.
                    if ( rewardItem.amount == 1 && lastLevel == rewardItem.amount && PremiumAccessManager.getInstance().getPoints() < 15) {
                        // Locks on the same monitor as the synchronized applyRewardLevel, which
                        // reads and clears pendingLevel.
                        synchronized (PrimeGuard.this) {
                            pendingLevel = 2.0;
                        }
                    }

                    lastLevel = rewardItem.amount;
                }
            }
        }

        @Override
        public void onProcessStarted(processing.Promise task, String pName) {


        }

        @Override
        public void onProcessStateChanged(processing.Promise task, String pName, int oldState) {

        }
    };

    /**
     * Updated only for rewards with a positive amount.
     */
    double lastLevel = 0;
    /**
     * One-shot override: applyRewardLevel applies it instead of deciding, then clears it.
     */
    Double pendingLevel = null;

    /**
     * prefs must be assigned first; the half-day restore, the reward callback and getWelcomePoints
     * all read it.
     */
    private void init() {
        prefs = QcmMaker.getInstance().getCacheStore();

        String today = todayKey();
        // Points are restored only when the stored key matches the current half-day; otherwise
        // todayPoints stays 0.
        if (Objects.equals(today, prefs.getString("last_known_today_half_earning_date"))) {
            todayPoints = prefs.getDouble("last_known_today_half_earning_points_count", 0.0);
        }

        EventBus.getInstance().register(this, "premium_feature_used", "test_retake_handler_shown");

        RewardManager manager = RewardManager.getInstance();

      // Each engine-initializer event recomputes the cap from stored totals; the event object
      // itself is ignored.
      QcmMaker.getInstance().getEngineInitializer().addListener(event -> applyOnProcessed(manager, event));

        manager.addListener(new RewardManager.RewardListener() {

            @Override
            public void onRewardEarned(RewardManager.RewardItem rewardItem, int rewardedAdType) {
                boolean hasSubscription = Monetizer.hasActiveLicence();

                // For ad type 1 the reward amount is added to the stored total. Pending is then
                // that total minus the premium points.
                double totalPoints = QcmMaker.getUserStorage().getTotalEarnedPoints() + ( rewardedAdType == 1 ? rewardItem.amount : 0 );

                double pendingPoints = totalPoints - PremiumAccessManager.getInstance().getPoints();

                applyRewardLevel(manager, totalPoints, pendingPoints);

                // Threshold parsed from a value decoded by SecureStore. A type-1 reward at or
                // above it clears rewards and leaves the since-last-active counter unchanged.
                double secondReward = ResourceUtils.toDouble(SecureStore.decodeObfuscated("3MzE8="));

                if (rewardedAdType == 1 && rewardItem.amount >= secondReward) {
                    RewardManager.getInstance().clearRewards();
                } else {

                    // While a licence is active, every reward amount adds to the counter that the
                    // level2 tests read. Without a licence the counter is removed.
                    if (hasSubscription) {
                        double pendingBalanceSinceLastActive = prefs.getDouble("e_p_points_since_last_active_l", 0);
                        pendingBalanceSinceLastActive = pendingBalanceSinceLastActive + rewardItem.amount;
                        prefs.putDouble("e_p_points_since_last_active_l", pendingBalanceSinceLastActive);
                    } else if (prefs.contains("e_p_points_since_last_active_l")) {
                        prefs.remove("e_p_points_since_last_active_l");
                    }
                }

                // The welcome amount is only stored for getWelcomePoints; it never adds to
                // totalPoints or todayPoints.
                if (Objects.equals(rewardItem.rewardType, "welcome")) {
                    prefs.putDouble("e_p_welcome", rewardItem.amount);

                } else if (rewardItem.amount > 0) {
                    PrimeGuard.this.totalPoints = PrimeGuard.this.totalPoints + rewardItem.amount;
                    todayPoints = todayPoints + rewardItem.amount;

                    // Stored under the half-day key computed when init ran.
                    prefs.putString("last_known_today_half_earning_date", today);
                    prefs.putDouble("last_known_today_half_earning_points_count", todayPoints);
                }

            }
        });

        application.registerActivityLifecycleCallbacks(this);

        // The ad-task listener is registered only if no rewarded-ads suggestion is pending at
        // install time.
        if ( !Monetizer.isRewardedAdsSuggestionPending() ) {
            manager.getTaskRunner().register(processListener);
        }
    }

    /**
     * Only the first call removes the named lifecycle handler.
     */
    private void markRewarded() {
        if (!rewarded) {
            rewarded = true;

            MonetizationManager.getInstance().removeHandlersByName("reward_handler_rewarded_ad_activity_life_cycle");
        }
    }


    /**
     * Returns 0 when the divisor is zero or less or the ratio is negative. Example: 30 pending of
     * 120 gives 0.25.
     */
    private double ratio(double number, double div) {
        double pRatio = div <= 0 ? 0 : number / div;
        return pRatio > 0 ? pRatio : 0;
    }

    /**
     * Acts only on an ExerciseActivity with a ScreenHost. If the cap plus premium points falls
     * short of the host's retake target, the cap becomes the gap, with a minimum of 2. Example: 40
     * points, cap 2, target 50 gives 42 < 50, so the cap is set to 10; a gap of 0.5 becomes 2.
     */
    private void applySmartRetake(RewardManager manager, double currentBalance, double pendingBalance, double premiumPoints) {

        Activity activity = QcmMaker.getInstance().getCurrentActivity();
        if ( !( activity instanceof ExerciseActivity ) ) return;

        ScreenHost host = ScreenHost.getInstance();
        if ( host == null ) return;

        double palpablePoints = manager.getRewardedMaxReward() + premiumPoints;
        double maxPoints = host.getNumber("smart_test_retake_handler");

        if ( palpablePoints < maxPoints ) {
            double pk = maxPoints - premiumPoints;
            double npk = pk <= 1 ? 2 : pk;

            manager.setMaxReward( npk );

        }
    }


    public static PrimeGuard getInstance() {
        return instance;
    }

    /**
     * A configured list for the key replaces the defaults. Entries that can't be converted become
     * 1, and -1 becomes the current cap cast to int.
     */
    private Integer[] suggestedLevels(RewardManager manager, String key, Integer... original) {
        Bundle bundle = Monetizer.getMonetizationConfiguration().getMaxRewardSuggestedPremiumPointBundle();
        if ( bundle != null  ) {
            Type type = new TypeToken<List<?>>(){}.getType();
            List<Object> suggestions = (List<Object>) bundle.get(key, type);
            if ( suggestions != null ) {
                if ( !bundle.contains(key, suggestions) ) {
                    bundle.put(key, suggestions);
                }

                Integer[] newSuggestions = new Integer[suggestions.size()];
                for ( int i = 0 ; i<suggestions.size();i++ ) {
                    int n = ResourceUtils.toIntOrDefault(suggestions.get(i), 1);
                    if ( n == -1 ) {
                        n = (int) manager.getRewardedMaxReward();
                    }
                    newSuggestions[i] = n;
                }

                return newSuggestions;
            }
        }

        return original;
    }

    /**
     * Each call replaces the singleton and runs init again, registering another set of listeners.
     */
    public static PrimeGuard install(Application application) {
        if (application == null)
            throw new IllegalArgumentException("The submitted application can't be Null");

        instance = new PrimeGuard(application);

        return instance;
    }

    private void applyOnProcessed(RewardManager manager, Object event) {
        applyReward(manager);
    }

    // Surveiller si on est de retour dans l'application
    private void checkOnActivity(Activity activity) {

        // Acts only when the started activity is an app object and the last resumed class is null
        // or an app class. It returns while a suggestion is pending, before any check, or within 5
        // * 60 * 1000 = 300,000 ms of the last one.
        Class<?> lastResumedActivity = QcmMaker.getInstance().getLastResumedActivityClass();
        if ( (lastResumedActivity == null || AppLinkUtils.isAppClass(lastResumedActivity) ) && AppLinkUtils.isAppObject(activity) ) {

            if (Monetizer.isRewardedAdsSuggestionPending() || lastCheckTime <= 0 ||
                    ( System.currentTimeMillis() - lastCheckTime ) < ( 5 * 60 * 1000 )
            ) return;

            boolean shouldReGetReward = false;

            if (RewardManager.isInitialized()) {
                double reward = RewardManager.getInstance().getRewardedMaxReward();
                // Low earners (totalPoints ≤ 10, today ≤ 15) are rechecked when the cap is in (0,
                // 1], and the time is stamped either way. Others are rechecked, and stamped, only
                // when the cap is 3 or more or negative.
                if ( totalPoints <= 10 && todayPoints <= 15 ) {
                    if ( reward > 0  && reward <= 1 ) {
                        shouldReGetReward = true;
                    } else {
                        shouldReGetReward = false;
                    }

                    lastCheckTime = System.currentTimeMillis();
                } else {
                    if (reward >= 3 || reward < 0) {
                        lastCheckTime = System.currentTimeMillis();
                        shouldReGetReward = true;
                    }
                }
            }

            if (shouldReGetReward) {
                startAsyncCheck();
            }

        }
    }

    private void checkReward() {
        if ( RewardManager.isInitialized() ) {
            RewardManager manager = RewardManager.getInstance();

            if ( manager != null ) {
                applyReward(manager);
            }
        }
    }

    /**
     * Passes total earned points as the balance and spent points as the pending amount.
     */
    private void applyReward(RewardManager manager) {
        applyRewardLevel(manager, QcmMaker.getUserStorage().getTotalEarnedPoints(), QcmMaker.getUserStorage().getSpentPoints());
    }

    private synchronized void applyRewardLevel(RewardManager manager, double currentBalance, double pendingBalance) {

        if (pendingLevel != null) {
            manager.setMaxReward(pendingLevel);
            pendingLevel = null;
            return;
        }

        // Any one of the three flags sends the decision to the import-aware path.
        if (Monetizer.getSyncStore().isAnyEnabled("q_and_a_import", "qcm_change", "qcm_new_instance")) {
            decideWithQuestions(manager, currentBalance, pendingBalance);
        } else {
            decideBasic(manager, currentBalance, pendingBalance);
        }

        // Not reached when pendingLevel was applied or decideWithQuestions returned early.
        lastCheckTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Debounces starts: the previous pending check is cancelled and a new one posted after
        // 1000 ms.
        handler.removeCallbacks(pendingCheck);
        handler.postDelayed(
                pendingCheck = () -> checkOnActivity(activity),
                1000
        );


    }

    @Override
    public void onActivityResumed(Activity activity) {


    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public boolean onEvent(String topic, EventData eventData) {

        switch (topic) {
            case "premium_feature_used":
            {
                // A missing or invalid variable unregisters the "@app-0" listener; a valid one
                // does nothing.
                ScreenHost.PageVariable pageVariable = (ScreenHost.PageVariable) eventData.getVariable(1);
                if ( pageVariable == null  || !pageVariable.isValid() ) {
                    EventBus.getInstance().unregister("@app-0");
                }
                break;
            }
            case "test_retake_handler_shown":
            {
                startAsyncCheck();
                break;
            }
        }

        // Always returns false.
        return false;
    }

    /**
     * Returns the field's array itself. Each decision assigns a new array, so a caller's reference
     * keeps the older values.
     */
    public double[] getLastSnapshot() {
        return lastSnapshot;
    }

    /**
     * The figures of the last reward decision (see getLastSnapshot), shown on the welcome page.
     */
    public double[] getWelcomeMetrics() {
        double[] snapshot = getLastSnapshot();
        return snapshot != null ? snapshot : new double[0];
    }

    public double getWelcomePoints() {
        // A result of zero or less is read from prefs again on every call.
        if ( welcomePoints <= 0 ) {
            welcomePoints = prefs.getDouble("e_p_welcome", 0);
        }
        return welcomePoints;
    }

    /**
     * Runs the decision on the caller's thread. If RewardManager is not initialized, the previous
     * snapshot is returned unchanged.
     */
    public double[] refreshSnapshot() {
        checkReward();
        return getLastSnapshot();
    }

    public double[] getSnapshotOrRefresh() {
        double[] snapshot = getLastSnapshot();
        // Refreshes only while no decision has stored a snapshot yet.
        if ( lastSnapshot.length == 0 ) {
            snapshot = refreshSnapshot();
        }

        return snapshot;
    }
}
