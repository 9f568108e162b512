/*
 * Keeps reward totals per key in a two-level store, an in-memory cache over the SecureStore it
 * extends, and drives the Mobile Ads and User Messaging Platform SDKs to gather consent and to
 * load, show and reward full-screen ads. Public calls start Task objects on the shared
 * NamedService; ad loads and initialization first look for a running task under a key and reuse
 * it. A shown ad that earns a reward resolves its task with a clamped RewardItem, which becomes an
 * AddRewardTask that adds to the store and then notifies the RewardListener queue. Loaded ads sit
 * in two maps keyed by unit id; when a show ends its ad is removed and, with preloadEnabled, the
 * next one is loaded. create must be called first: it sets the static instance and starts
 * initialization, which in the European Union case waits on consent before starting the SDK.
 */
package com.solrozo.qcm.monetizations.core;

import app.io2.AppUtils;
import app.io2.DeferredPromise;
import processing.MemoryStore;
import app.io2.ProcessPromise;
import app.io2.PromiseFactory2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solrozo.qcm.utils.AppLinkUtils;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import tasks.BackgroundTask;
import function.Supplier;
import processing.ProcessExecutor;
import tasks.Task;
import promise.Promise;
import service.NamedService;
import store.FlagStore;
import com.google.android.gms.ads.AdRequest;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Manages the storing, earning and consumption of rewards.
 * Can also load and show rewarded ads and interstitial ads.
 * <p>
 * Rewards are persisted in the underlying SecureStore under keys prefixed with <code>reward_earned_</code>.
 */
public class RewardManager extends SecureStore {

    /**
     * Describes one reward: the store key, the amount, the source type and, in one case, the ad
     * unit id. The static factories apply min/max clamping; items built directly with a
     * constructor, as in addRewardForUnit, are not clamped.
     */
    public static class RewardItem {

        /**
         * The kind of source that granted the reward, "undefined" when none is given
         */
        public final String rewardType;

        /**
         * The key under which the reward is stored
         */
        public final String key;

        /**
         * The amount of reward to add to the reward store for <code>key</code>
         */
        public final double amount;

        /**
         * Set only by the earned-reward callback in RewardedShowTask; the other factories and the
         * three-argument constructor leave it null.
         */
        public final String adUnitId;

        RewardItem(String key, double amount, String rewardType, String adUnitId) {
            // A null type becomes "undefined", so listeners never see a null rewardType.
            this.rewardType = rewardType == null ? "undefined" : rewardType;
            this.key = key;
            this.amount = amount;
            this.adUnitId = adUnitId;
        }

        RewardItem(String key, double amount, String type) {
            this(key, amount, type, null);
        }

        /**
         * The key is the SDK reward item's type string, so rewards from rewarded ads add up under
         * that type, and the source type is "rewarded_ad".
         */
        static RewardItem fromRewarded(com.google.android.gms.ads.rewarded.RewardItem item, double minReward, double maxReward) {
            return fromRewardItem(item, minReward, maxReward, "rewarded_ad", null);
        }

        static RewardItem fromRewardItem(com.google.android.gms.ads.rewarded.RewardItem item, double minReward, double maxReward, String type, String adUnitId) {
            return create(item.getType(), item.getAmount(), minReward, maxReward, type, adUnitId);
        }

        static RewardItem fromInterstitial(String key, double amount, double minReward, double maxReward, String type) {
            return create(key, amount, minReward, maxReward, type, null);
        }

        /**
         * Clamps the amount to [minReward, maxReward]. The max applies only when it is positive,
         * so -1 means no cap. The min is applied after the max, so the min wins if it is the
         * larger one; the setters prevent that while a positive max is set. Example with min 2 and
         * max 10: 15 becomes 10, 1 becomes 2 and 7 stays 7; with max -1, 15 stays 15.
         */
        static RewardItem create(String key, double amount, double minReward, double maxReward, String type, String adUnitId) {
            if (maxReward > 0 && amount > maxReward) {
                amount = maxReward;
            }
            if (amount < minReward) {
                amount = minReward;
            }
            return new RewardItem(key, amount, type, adUnitId);
        }

    }

    /**
     * Values of state: unset until create, initializing once beginInitialize runs, then
     * initialized or failed when the InitializeTask ends.
     */
    public static int stateUnset = 0, stateInitializing = 1, stateInitialized = 2, stateFailed = 3;
    /**
     * Serves as the SecureStore name, the NamedService name and part of the initialization task
     * key.
     */
    public static String managerName = "reward_manager";
    /**
     * The manager made by the last call to create; each call replaces it.
     */
    static RewardManager instance;
    static List pendingList = new ArrayList();
    int state = stateUnset;
    /**
     * Rewarded ads that have loaded and not yet been shown, keyed by unit id. RewardedAdLoadTask
     * fills it and onRewardedError empties the entry after a show ends.
     */
    private final ConcurrentHashMap rewardedAds = new ConcurrentHashMap();
    /**
     * Interstitial ads that have loaded and not yet been shown, keyed by unit id.
     * InterstitialLoadTask fills it and onInterstitialError empties the entry after a show ends.
     */
    private final ConcurrentHashMap interstitialAds = new ConcurrentHashMap();
    /**
     * A ConcurrentLinkedQueue, so a listener added while notifyListeners iterates does not cause a
     * ConcurrentModificationException.
     */
    ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();// Listeners that will be notified of new rewards
    /**
     * Reward totals as Double per key; see RewardStore for how the cache and storage are split.
     */
    FlagStore rewardStore = new RewardStore();
    /**
     * When true, each finished show removes its ad and starts loading another one for the same
     * unit.
     */
    boolean preloadEnabled = true;
    boolean retryDisabled = false;
    /**
     * Maximum reward of an interstitial ad.
     * If {@link #interstitialMaxReward} > 0 then any reward > the max value is clamped to the max
     */
    double interstitialMaxReward = -1;
    /**
     * Maximum reward of a rewarded ad, with the same rule as interstitialMaxReward. It is applied
     * by getRewardItem, getRewardItemTask, RewardedAdLoadTask and the earned-reward callback.
     */
    double rewardedMaxReward = -1;
    /**
     * Minimum reward of an interstitial ad.
     * Any reward < {@link #interstitialMinReward} is raised to the min
     */
    double interstitialMinReward = 0;
    /**
     * Minimum reward of a rewarded ad, with the same rule as interstitialMinReward, applied at the
     * same points as rewardedMaxReward.
     */
    double rewardedMinReward = 0;
    /**
     * Delay before the interstitial reward is granted after onAdShowedFullScreenContent(), unless retryDisabled is set.
     */
    long retryDelayMs = 500;
    /**
     * Consent info from the last consent request or form. isAdsAllowed reads it in the European
     * Union case, and requestConsentInfo passes it back into ConsentInfoTask to be updated.
     */
    private ConsentInformation consentInfo;
    /**
     * Form loaded by InitializeTask when a form is needed. showConsentForm(activity, true) shows
     * it, and a successful show clears it.
     */
    private ConsentForm consentForm;
    /**
     * Every task of this manager runs on this service; getTaskRunner exposes it.
     */
    NamedService taskRunner = new NamedService(managerName);

    protected RewardManager(Context context) {
        super(context, managerName);
    }

    /**
     * Throws for a null context. A non-empty instanceId is saved through
     * setInstanceIdAndSave(instanceId, false). Initialization starts at once and is not awaited
     * here; use isInitialized, or call initializeIfNeeded or connect to get a promise. The
     * supplier is read only in the European Union case and should give a Promise whose value is
     * the activity used for consent.
     */
    public static RewardManager create(Context context, String instanceId, Supplier initializationDepsSupplier) {
        if (context == null) {
            throw new IllegalArgumentException("given context can't be null");
        }
        instance = new RewardManager(context);
        if (!TextUtils.isEmpty(instanceId)) {
            instance.setInstanceIdAndSave(instanceId, false);
        }
        instance.beginInitialize(initializationDepsSupplier);
        return instance;
    }

    public static RewardManager getInstance() {
        return instance;
    }

    /**
     * True only when the latest instance from create finished initialization with success.
     */
    public static final boolean isInitialized() {
        return instance != null && instance.state == stateInitialized;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * The ads engine of this instance is started.
     */
    public boolean isReady() {
        return state == stateInitialized;
    }

    /**
     * Starts the ads engine if it is not, asking the consent (where needed) with this activity.
     * The promise gives CONNECTED once the engine is up and fails when it could not start.
     */
    public Promise connect(Activity activity) {
        // The supplier resolves at once with the given activity, so that activity is used for
        // consent. The caller gets CONNECTED in place of the value of initializeIfNeeded, and
        // errors pass through to reject.
        DeferredPromise deferred = new DeferredPromise();
        initializeIfNeeded(() -> PromiseFactory2.resolve(activity))
                .onSuccess(ignored -> deferred.resolve(connection.NetworkStatus.ConnectionState.CONNECTED))
                .onError(deferred::reject);
        return deferred;
    }

    private void beginInitialize(Supplier initializationDepsSupplier) {
        // state is set before initialize runs, so isInitialized stays false from here until the
        // task ends.
        state = stateInitializing;
        this.initialize(initializationDepsSupplier);
    }

    private Promise initialize(Supplier initializationDepsSupplier) {
        // getProcessAs is called with this same key. When it finds an InitializeTask, only a new
        // promise over that task is returned, and no second task or whenDone hook is added. If
        // named execution throws ExecutorException, the task runs unnamed instead.
        String cacheKey = "pid:initialize:" + managerName;
        InitializeTask task = (InitializeTask) taskRunner.getExecutor().getProcessAs(cacheKey, InitializeTask.class);
        if (task != null) {
            return new ProcessPromise(task);
        }
        task = new InitializeTask();
        try {
            taskRunner.executeNamed(cacheKey, task, getContext(), initializationDepsSupplier);
        } catch (ProcessExecutor.ExecutorException e) {
            // can't execute
            taskRunner.execute(task, getContext(), initializationDepsSupplier);
            e.printStackTrace();
        }
        // Sets state from the task outcome. InitializeTask may already have set stateInitialized
        // itself before succeeding.
        task.whenDone((result) -> updateInitState((Task) result));
        return new ProcessPromise(task);
    }

    private void updateInitState(Task result) {
        // Any outcome other than success gives stateFailed, so the next initializeIfNeeded call
        // starts a new InitializeTask.
        state = result.isSucceeded() ? stateInitialized : stateFailed;
    }

    public boolean isAdsAllowed() {
        // Outside the European Union case this is always true. Inside it, the result is false
        // until consent info has been obtained and then follows canRequestAds.
        if (AppLinkUtils.isInEuropeanUnion(getContext())) {
            return (consentInfo != null && consentInfo.canRequestAds());
        }
        return true;
    }

    public double getInterstitialMaxReward() {
        return interstitialMaxReward;
    }

    /**
     * Sets the maximum reward of an interstitial ad
     *
     * @param maxReward the max reward amount; when it is > 0 and below
     *                  {@link #interstitialMinReward}, the min reward is reset to 0
     */
    public void setInterstitialMaxReward(double maxReward) {
        // Example: with min 5, setting max 3 resets the min to 0, so amounts are clamped to [0,
        // 3]. A max of 0 or below removes the cap and keeps the min.
        interstitialMaxReward = maxReward;
        // A max reward below the min reward resets the min reward to zero.
        if (interstitialMaxReward > 0 && interstitialMaxReward < interstitialMinReward) {
            setInterstitialMinReward(0);
        }
    }

    public double getRewardedMaxReward() {
        return rewardedMaxReward;
    }

    /**
     * Sets the maximum reward of a rewarded ad
     *
     * @param maxReward the max reward amount
     */
    public void setRewardedMaxReward(double maxReward) {
        // Same rule as setInterstitialMaxReward, applied to the rewarded bounds used by every
        // rewarded factory call.
        rewardedMaxReward = maxReward;
        // A max reward below the min reward resets the min reward to zero.
        if (rewardedMaxReward > 0 && rewardedMaxReward < rewardedMinReward) {
            setRewardedMinReward(0);
        }
    }

    /**
     * Sets the interstitial max first and then the rewarded max, each with its own min reset.
     */
    public void setMaxReward(double maxReward) {
        setInterstitialMaxReward(maxReward);
        setRewardedMaxReward(maxReward);
    }

    public void setInterstitialMinReward(double minReward) {
        // A negative argument is stored as 0. A min above a positive max clears the max to -1.
        // Example: with max 10, setting min 12 gives a range of [12, no cap].
        interstitialMinReward = minReward >= 0 ? minReward : 0;
        if (interstitialMaxReward > 0 && minReward > interstitialMaxReward) {
            interstitialMaxReward = -1;
        }
    }

    /**
     * Applies the same min to interstitial and rewarded ads, with the same max clearing for each.
     */
    public void setMinReward(double minReward) {
        setInterstitialMinReward(minReward);
        setRewardedMinReward(minReward);
    }

    public void setRewardedMinReward(double minReward) {
        rewardedMinReward = minReward >= 0 ? minReward : 0;
        if (rewardedMaxReward > 0 && minReward > rewardedMaxReward) {
            rewardedMaxReward = -1;
        }
    }

    public boolean addListenerAt(RewardListener listener, int position) {
        return AppUtils.addToQueue(listeners, listener, true, position);
    }

    public boolean addListener(RewardListener listener) {
        return addListenerAt(listener, -1);
    }

    /**
     * Sets whether a shown interstitial ad grants its reward only when it is dismissed.
     *
     * @param disabled <code>true</code> to grant the interstitial reward only on dismissal,
     *                 <code>false</code> to also grant it {@link #retryDelayMs} after the ad's
     *                 <code>onAdShowedFullScreenContent()</code> callback
     */
    public void setRetryDisabled(boolean disabled) {
        retryDisabled = disabled;
    }

    /**
     * Synchronized, so the read-add-write cannot lose a concurrent update on this manager;
     * takeReward holds the same lock. A missing key counts as 0. Example: with 4.5 stored, amount
     * 2 saves and returns 6.5, and amount -2 gives 2.5.
     */
    private synchronized double accumulateReward(String key, double amount) {
        Double value = (Double) rewardStore.get(key);
        amount += (value != null ? value : 0);
        rewardStore.put(key, amount);
        return amount;
    }

    private AddRewardTask addRewardTask(String key, double amount, int operationType) {
        return createAddRewardTask(key, amount, operationType, null);
    }

    private AddRewardTask createAddRewardTask(String key, double amount, int operationType, String rewardType) {
        AddRewardTask task = new AddRewardTask();
        // The arguments key, amount and operationType become arguments 0 to 2 that AddRewardTask
        // reads.
        taskRunner.execute(task, key, amount, operationType);
        // Listeners are notified only after the store update succeeds. The item carries the amount
        // as passed to this method, and the new total arrives as result.
        task.thenOn((result) -> dispatchReward(key, amount, rewardType, operationType, (Double) result));
        return task;
    }

    private void dispatchReward(String key, double rewardAmount, String rewardType, int operationType, Double totalReward) {
        // addRewardValue passes no rewardType, so its listeners see "undefined". The item built
        // here always has a null adUnitId.
        notifyListeners(new RewardItem(key, rewardAmount, rewardType), operationType);
    }

    /**
     * Notifies the reward listeners of this added reward
     *
     * @param item          the reward info for the earned reward
     * @param operationType the operation type which resulted in this reward operation
     */
    private void notifyListeners(RewardItem item, int operationType) {
        // Listeners are called in queue order and null entries are skipped. An exception thrown by
        // one listener stops the ones after it.
        if (!listeners.isEmpty()) {
            for (RewardListener listener : (ConcurrentLinkedQueue<RewardListener>) listeners) {
                if (listener != null) {
                    listener.onRewardEarned(item, operationType);
                }
            }
        }
    }

    public void clearRewards() {
        rewardStore.clear();
    }

    /**
     * Creates a task to get the current reward amount for reward item <code>key</code>
     *
     * @param key the key for reward amount to query
     */
    public GetRewardTask createGetRewardTask(String key) {
        // Runs GetRewardTask in the background; the task resolves with the stored total, or -1
        // when the key has nothing stored.
        GetRewardTask task = new GetRewardTask();
        taskRunner.execute(task, key);
        return task;
    }

    /**
     * Reads on the caller's thread and may go to SecureStore on a cache miss. -1 means nothing is
     * stored, so 0 means a key that exists but holds nothing, as after takeReward.
     */
    public double getRewardAmount(String key) {
        Double value = (Double) rewardStore.get(key);
        return value != null ? value : -1;
    }

    /**
     * Returns the total before the take, or null when nothing was ever stored, and writes 0.0, so
     * hasReward stays true afterwards. Shares the lock with accumulateReward so an add cannot slip
     * in between the read and the reset. Listeners are not notified.
     */
    public synchronized Double takeReward(String key) {
        Double value = (Double) rewardStore.get(key);
        rewardStore.put(key, 0.0);
        return value;
    }

    /**
     * True when the key is cached or persisted, even when the stored total is 0.0.
     */
    public boolean hasReward(String key) {
        return rewardStore.containsKey(key);
    }

    /**
     * Operation type 2 always subtracts the size of the amount. With 10 stored, amount 3 gives 7,
     * and amount -3 also gives 7. Listeners get operationType 2.
     */
    public AddRewardTask addRewardValue(String key, double amount) {
        return addRewardTask(key, amount, 2);
    }

    /**
     * Operation type 1 adds the item's amount with its sign.
     */
    private AddRewardTask createRewardTask(RewardItem item) {
        return createAddRewardTask(item.key, item.amount, 1, item.rewardType);
    }

    /**
     * Adds a new reward to the reward store for reward item in <code>key</code>
     *
     * @param key        the key of the reward item for which to add the reward
     * @param amount     the reward amount to add
     * @param rewardType the kind of source that granted the reward
     */
    public AddRewardTask addRewardForUnit(String key, double amount, String rewardType) {
        // The amount is not clamped by the min and max settings.
        return createRewardTask(new RewardItem(key, amount, rewardType));
    }

    /**
     * <p>Initializes the AdMob sdk to allow for ads to be loaded, unless it is already initialized.</p>
     * If an initialization task is running on {@link #getTaskRunner()}, that task is reused.
     *
     * @param initializationDepsSupplier supplies a promise whose value is the activity used to request the consent.
     *                                   May be null.
     */
    public Promise initializeIfNeeded(Supplier initializationDepsSupplier) {
        // After a failure the state is stateFailed, not stateInitialized, so calling this again
        // starts a new attempt.
        return state == stateInitialized ? PromiseFactory2.resolve(null) : initialize(initializationDepsSupplier);
    }

    public RewardItem getRewardItem(String adUnitId) {
        // Uses only an ad that has already loaded, clamped with the current rewarded bounds, so
        // changing the bounds changes later results; null when no ad is cached.
        RewardedAd ad = (RewardedAd) rewardedAds.get(adUnitId);
        return ad != null ? RewardItem.fromRewarded(ad.getRewardItem(), rewardedMinReward, rewardedMaxReward) : null;
    }

    /**
     * Load or gets the reward item for the loaded ad in <code>adUnitId</code>
     *
     * @param rewardedAdUnitId the unit ID for loading the rewarded ad
     * @return a {@link Promise} to listen to for ad reward item
     */
    public Promise getRewardItemTask(String rewardedAdUnitId) {
        RewardedAd ad = (RewardedAd) rewardedAds.get(rewardedAdUnitId);
        // Without a cached ad, the load task resolves with an item built the same way, and a load
        // that is already running is reused.
        return ad != null ? PromiseFactory2.resolve(RewardItem.fromRewarded(ad.getRewardItem(), rewardedMinReward, rewardedMaxReward)) : new ProcessPromise(loadRewarded(rewardedAdUnitId));
    }

    /**
     * Gets the {@link NamedService} used for this instance
     * @return the NamedService used by this instance
     */
    public NamedService getTaskRunner() {
        return taskRunner;
    }

    /**
     * True from the end of a load until the show of that ad ends.
     */
    public boolean hasInterstitial(String key) {
        return interstitialAds.containsKey(key);
    }

    public boolean hasRewarded(String key) {
        return rewardedAds.containsKey(key);
    }

    public InterstitialLoadTask loadInterstitial(String unitId) {
        // Same reuse pattern as initialize. The key includes the unit id, so loads for different
        // units do not share a task. The task resolves with null once the ad is cached.
        String cacheKey = "ad:interstitial:" + unitId;
        InterstitialLoadTask task = (InterstitialLoadTask) taskRunner.getExecutor().getProcessAs(cacheKey, InterstitialLoadTask.class);
        if (task != null) {
            return task;
        }
        task = new InterstitialLoadTask();
        try {
            taskRunner.executeNamed(cacheKey, task, unitId);
        } catch (ProcessExecutor.ExecutorException e) {
            e.printStackTrace();
            // Executor couldn't execute task;
            taskRunner.execute(task, unitId);
        }
        return task;
    }

    public RewardedAdLoadTask loadRewarded(String unitId) {
        // Same reuse pattern as loadInterstitial. The task resolves with a clamped RewardItem for
        // the loaded ad.
        String cacheKey = "ad:rewarded:" + unitId;
        RewardedAdLoadTask task = (RewardedAdLoadTask) taskRunner.getExecutor().getProcessAs(cacheKey, RewardedAdLoadTask.class);
        if (task != null) {
            return task;
        }
        task = new RewardedAdLoadTask();
        try {
            taskRunner.executeNamed(cacheKey, task, unitId);
        } catch (ProcessExecutor.ExecutorException e) {
            e.printStackTrace();
            taskRunner.execute(task, unitId);
        }
        return task;
    }

    /**
     * Resets the current consent info, requesting it first if none is held yet
     *
     * @param activity the activity to use for requesting the consent info
     * @return a {@link Promise}
     */
    public Promise loadConsentForm(Activity activity) {
        // When consent info is held it is reset and the promise resolves at once. If reset throws,
        // the code falls through and requests fresh info.
        try {
            if (consentInfo != null) {
                consentInfo.reset();
                return PromiseFactory2.resolve(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DeferredPromise promise = new DeferredPromise();
        // The hook in createConsentInfoTask stores the fetched info in consentInfo, and
        // resetConsent then resets that same object and resolves empty. Errors reject the promise.
        requestConsentInfo(activity).thenOn((result) -> resetConsent(promise, (ConsentInformation) result)).onError((error) -> promise.reject((Throwable) error));
        return promise;
    }

    private static void resetConsent(DeferredPromise promise, ConsentInformation consentInfo) {
        consentInfo.reset();
        promise.resolveEmpty();
    }

    /**
     * Shows the form loaded during initialization when one is held.
     */
    public ShowConsentFormTask showConsentFormDefault(Activity activity) {
        return showConsentForm(activity, true);
    }

    /**
     * Shows a consent form with an optional preloaded consent form
     *
     * @param activity              the activity in which the consent is shown
     * @param formOrActiveLifecycle whether to use the preloaded consent form, if any
     */
    public ShowConsentFormTask showConsentForm(Activity activity, boolean formOrActiveLifecycle) {
        ShowConsentFormTask task = new ShowConsentFormTask();
        try {
            // The task is named by activity.toString(), the same name the other consent tasks for
            // that activity use. The held form is passed only when the flag is true; without a
            // form the task requests consent info and shows the form only if it is required.
            taskRunner.executeNamed(activity.toString(), task, activity, formOrActiveLifecycle ? consentForm : null);
        } catch (Exception ignored) {
            taskRunner.execute(task, activity);
        }
        // After success the returned info replaces consentInfo and the held form is dropped, so
        // the next call with true takes the request-and-show path.
        task.thenOn((result) -> onConsentReset((ConsentInformation) result));
        return task;
    }

    private void onConsentReset(ConsentInformation result) {
        consentInfo = result;
        consentForm = null;
    }

    /**
     * Requests the consent info, then loads and shows a consent form if the consent form is required.
     *
     * @param activity the activity in which the consent is shown
     * @return the task resolving with the updated consent info
     */
    public LoadAndShowConsentFormTask loadAndShowConsentForm(Activity activity) {
        // No hook here stores the task result. The requestConsentInfo call inside the task still
        // stores the info it fetches.
        LoadAndShowConsentFormTask task = new LoadAndShowConsentFormTask();
        try {
            taskRunner.executeNamed(activity.toString(), task, activity);
        } catch (Exception e) {
            taskRunner.execute(task, activity);
        }
        return task;
    }

    /**
     * Creates a consent info task
     *
     * @param activity the activity associated with the task
     * @return the task created
     */
    public ConsentInfoTask requestConsentInfo(Activity activity) {
        // Passes the current consentInfo so it is updated in place; on success the field is
        // replaced by the returned object.
        return createConsentInfoTask(activity, consentInfo);
    }

    private ConsentInfoTask createConsentInfoTask(Activity activity, ConsentInformation consentInfo) {
        ConsentInfoTask task = new ConsentInfoTask();
        try {
            taskRunner.executeNamed(activity.toString(), task, activity, consentInfo);
        } catch (Exception e) {
            // Executor couldn't execute task;
            taskRunner.execute(task, activity, consentInfo);
        }
        task.thenOn((result) -> updateConsentInfo((ConsentInformation) result));
        return task;
    }

    private void updateConsentInfo(ConsentInformation result) {
        consentInfo = result;
    }

    /**
     * Reached through whenDone after any end of a show, success included, so the used ad leaves
     * the cache. With preloadEnabled a load for the same unit starts, reusing a running one if
     * present.
     */
    private void onInterstitialError(String unitId, Task result) {
        interstitialAds.remove(unitId);
        if (preloadEnabled) {
            loadInterstitial(unitId);
        }
    }

    /**
     * Same as onInterstitialError, for the rewarded cache and loadRewarded.
     */
    private void onRewardedError(String unitId, Task result) {
        rewardedAds.remove(unitId);
        if (preloadEnabled) {
            loadRewarded(unitId);
        }
    }

    private void onRewardGranted(String unitId, RewardItem rewardItem) {
        grantReward(rewardItem, unitId);
    }

    private void onRewardedGranted(String unitId, RewardItem rewardItem) {
        grantReward(rewardItem, unitId);
    }

    /**
     * Goes through createRewardTask with operation type 1, so the item's key and amount are added
     * as they are and listeners see its rewardType.
     */
    private void grantReward(RewardItem rewardItem, String rewardedKey) {
        createRewardTask(rewardItem);
    }

    public RewardedShowTask showRewarded(Activity activity, String rewardedAdUnitId) {
        RewardedShowTask task = new RewardedShowTask();
        // Only a successful task grants a reward; a cancelled or failed show grants none. Cleanup
        // of the cache runs after every outcome.
        taskRunner.execute(task, activity, rewardedAdUnitId);
        task.thenOn((item) -> onRewardedGranted(rewardedAdUnitId, (RewardItem) item)).whenDone((result) -> onRewardedError(rewardedAdUnitId, (Task) result));
        return task;
    }

    public InterstitialShowTask showInterstitial(Activity activity, String unitId, String key, double amount) {
        InterstitialShowTask task = new InterstitialShowTask();
        // The reward is fixed now with the current interstitial bounds. Example: amount 50 with
        // max 20 gives an item of 20. The task resolves with this item.
        Object[] args = new Object[]{activity, unitId, RewardItem.fromInterstitial(key, amount, interstitialMinReward, interstitialMaxReward, "interstitial_ad")};
        taskRunner.execute(task, args);
        // The granted item is stored under the caller's key, unlike rewarded ads, which use the
        // SDK type as the key.
        task.thenOn((rewardItem) -> onRewardGranted(unitId, (RewardItem) rewardItem)).whenDone((result) -> onInterstitialError(unitId, (Task) result));
        return task;
    }

    public interface RewardListener {
        /**
         * operationType is 1 for rewards from ads and addRewardForUnit, and 2 for addRewardValue.
         */
        void onRewardEarned(RewardItem rewardResult, int operationType);
    }

    /**
     * Joins the content callback and the earned-reward listener, so one anonymous instance can be
     * passed to both RewardedAd.show and setFullScreenContentCallback.
     */
    abstract static class RewardedCallback extends FullScreenContentCallback implements OnUserEarnedRewardListener {
        com.google.android.gms.ads.rewarded.RewardItem rewardItem;
    }

    /**
     * step names the consent call that failed. The code and message come from the FormError, or
     * are 403 and a fixed text when the form closed but ads still cannot be requested.
     */
    public static class ConsentException extends Exception {
        public final ConsentRequestType step;
        public int errorCode;
        public String errorMessage;

        ConsentException(ConsentRequestType step, int errorCode, String errorMessage) {
            super();
            this.step = step;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * errorType is loadErrorType for failed loads and showErrorType for failed shows. errorCode is
     * the SDK code, and the message holds the SDK text plus its domain.
     */
    public static class AdException extends Exception {
        public static int loadErrorType = 0, showErrorType = 1;
        int errorCode, errorType;

        public AdException(String message, int errorType, int errorCode) {
            super(message);
            this.errorCode = errorCode;
            this.errorType = errorType;
        }
    }

    /**
     * The values stored in ConsentException.step.
     */
    public enum ConsentRequestType {
        unknown,
        requestConsentInfoUpdate,
        showConsentForm,
        loadConsentForm,
        loadAndShowConsentFormIfRequired
    }

    /**
     * Holds Runnables that callers register through AdShowTask.getCallbacks. They run in insertion
     * order from the ad callbacks: show lists on showed, dismiss lists on dismissed, complete
     * lists on impression and click lists on clicked.
     */
    public static class CallbackQueue {
        final List dismissCallbacks = new ArrayList();
        final List showCallbacks = new ArrayList();
        final List clickCallbacks = new ArrayList();
        final List impressionCallbacks = new ArrayList();
        final List completeCallbacks = new ArrayList();

        /**
         * Each entry is cast to Runnable; an exception from one stops the rest of the list.
         */
        private void runAll(List callbacks) {
            if (!callbacks.isEmpty()) {
                for (Object callback : callbacks) {
                    ((Runnable) callback).run();
                }
            }
        }

        void runShowCallbacks() {
            runAll(showCallbacks);
        }

        void runDismissCallbacks() {
            runAll(dismissCallbacks);
        }

        void runCompleteCallbacks() {
            runAll(completeCallbacks);
        }

        void runClickCallbacks() {
            runAll(clickCallbacks);
        }

        public CallbackQueue addDismissCallback(Runnable callback) {
            dismissCallbacks.add(callback);
            return this;
        }

        /**
         * The same Runnable goes into both lists, so a click followed by a dismissal runs it
         * twice.
         */
        public CallbackQueue addDismissAndClickCallback(Runnable callback) {
            addDismissCallback(callback);
            addClickCallback(callback);
            return this;
        }

        public CallbackQueue addImpressionCallback(Runnable callback) {
            impressionCallbacks.add(callback);
            return this;
        }

        public CallbackQueue addClickCallback(Runnable callback) {
            clickCallbacks.add(callback);
            return this;
        }
    }

    public static abstract class AdShowTask extends Task {
        /**
         * Each show task has its own queue, so callbacks added to one show do not fire for
         * another.
         */
        CallbackQueue callbacks = new CallbackQueue();

        public CallbackQueue getCallbacks() {
            return callbacks;
        }
    }

    /**
     * Values live in memoryCache under the bare key and in the outer SecureStore under keyPrefix +
     * key. Writes go to both, and reads check the cache first and copy a stored value into it.
     */
    class RewardStore implements FlagStore {
        /**
         * Keeps reward entries apart from other SecureStore keys; the key "gold" is persisted as
         * "reward_earned_gold".
         */
        String keyPrefix = "reward_earned_";
        FlagStore memoryCache = new MemoryStore();

        @Override
        public int clear() {
            return 0;
        }

        @Override
        public boolean containsKey(String key) {
            // Checks the cache first, then the persisted key, so an entry not yet read since start
            // still counts.
            return memoryCache.containsKey(key) || contains2(keyPrefix + key);
        }

        @Override
        public Collection values() {
            return null;
        }

        public Double putReward(String key, Double value) {
            // Writes storage first, then the cache, and returns the written value, not the
            // previous one.
            putSafe(keyPrefix + key, value);
            memoryCache.put(key, value);
            return value;
        }

        @Override
        public Object put(String key, Object value) {
            // Casts to Double, so a value of another type throws ClassCastException.
            return putReward(key, (Double) value);
        }

        @Override
        public Double remove(String key) {
            // Writes null under the prefixed key through putSafe and drops the cache entry; always
            // returns null, not the removed value.
            putSafe(keyPrefix + key, null);
            memoryCache.remove(key);
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Double get(String key) {
            // A cached value wins. After the first read from storage the value is served from
            // memory, and a key found in neither place gives null.
            Double value = (Double) memoryCache.get(key);
            String storageKey = keyPrefix + key;
            // If there is no value, then the value has not been retrieved from storage.
            // Retrieve the value from storage and add to memory cache
            if (value == null && contains2(storageKey)) {
                value = getDouble(storageKey);
                memoryCache.put(key, value);
            }
            return value;
        }
    }

    public class GetRewardTask extends BackgroundTask {
        @Override
        protected Double doInBackground(Task.PromiseArgs args) {
            // Argument 0 is the key; returns -1 when nothing is stored, the same as
            // getRewardAmount.
            String key = args.getString(0);
            Double value = (Double) rewardStore.get(key);
            return value != null ? value : -1;
        }
    }


    public class AddRewardTask extends BackgroundTask {

        @Override
        protected Double doInBackground(Task.PromiseArgs args) {
            // Arguments come from createAddRewardTask as key, amount and operation type.
            String key = args.getString(0);
            double value = args.getDouble(1);
            // operation type 2 consumes the reward: a positive amount is subtracted
            if (args.getInt(2) == 2 && value > 0) {
                value *= -1;
            }
            // A zero amount returns 0.0 without touching the store, so no key is created, and that
            // 0.0 is not the current total.
            if (value != 0) {
                return accumulateReward(key, value);
            }
            return 0.0;
        }
    }

    public class RewardedShowTask extends AdShowTask {
        @Override
        protected void onExecute(Task.PromiseArgs args) {
            Activity activity = (Activity) args.get(0);
            String rewardedAdUnitId = args.getString(1);
            RewardedAd ad = (RewardedAd) rewardedAds.get(rewardedAdUnitId);

            if (ad == null) {
                // With no cached ad, one is loaded first. The load resolves with a RewardItem
                // rather than the ad, so onPreloadedAd reads the ad back from the map.
                loadRewarded(rewardedAdUnitId).onError((error) -> onAdErrorResult((AdException) error)).onError((error) -> onError((Throwable) error)).thenOn((item) -> onPreloadedAd(rewardedAdUnitId, activity, (RewardItem) item));
            } else {
                showRewardedAd(activity, ad);
            }
        }

        /**
         * Fails with an error if the cache entry has been removed between the end of the load and
         * this call.
         */
        private void onPreloadedAd(String rewardedAdUnitId, Activity activity, RewardItem item) {
            RewardedAd ad = (RewardedAd) rewardedAds.get(rewardedAdUnitId);
            if (ad != null) {
                showRewardedAd(activity, ad);
            } else {
                notifyError(new IllegalStateException("Unable to found the just loaded RewardedAd from the preloaded ads cache."));
            }
        }

        private void onAdErrorResult(AdException result) {
            notifyFailed(result);
        }

        private void onError(Throwable t) {
            notifyError(t);
        }

        /**
         * The earned-reward callback is the only path to success. Show, dismiss, impression and
         * click events only run the registered callbacks.
         */
        private void showRewardedAd(Activity activity, RewardedAd ad) {
            RewardedCallback callback = new RewardedCallback() {
                @Override
                public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
                    // The reward is clamped at earn time with the current bounds. Example: an SDK
                    // amount of 20 with a rewarded max of 10 gives an item of 10, keyed by the SDK
                    // type and carrying this ad's unit id.
                    notifySucceed(RewardItem.fromRewardItem(rewardItem, rewardedMinReward, rewardedMaxReward, "rewarded_ad", ad.getAdUnitId()));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    callbacks.runShowCallbacks();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    if (rewardItem == null) {
                        notifyCancelled();
                    }
                    callbacks.runDismissCallbacks();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A show failure becomes an AdException of showErrorType with the SDK code and
                    // domain.
                    notifyError(new AdException(adError.getMessage() + "; domain=" + adError.getDomain(), AdException.showErrorType, adError.getCode()));
                }

                @Override
                public void onAdImpression() {
                    // An impression runs the complete callbacks.
                    callbacks.runCompleteCallbacks();
                }

                @Override
                public void onAdClicked() {
                    callbacks.runClickCallbacks();
                }
            };
            ad.show(activity, callback);
            ad.setFullScreenContentCallback(callback);
        }

        @Override
        protected void dispatchState(int event, Object result, Throwable error) {
            // Casts and forwards to onRewardedResult, a protected hook that subclasses can
            // override to see typed values; it passes them on to the dispatchState of Task.
            onRewardedResult(event, (RewardItem) result, (AdException) error);
        }

        protected void onRewardedResult(int event, RewardItem result, AdException error) {
            super.dispatchState(event, result, error);
        }

        final RewardManager getOuter() {
            return RewardManager.this;
        }
    }

    public class InterstitialShowTask extends AdShowTask {
        /**
         * Runs the delayed grant on the main looper. Each show task has its own handler, so
         * removeCallbacksAndMessages(null) on dismissal clears only this task's pending grant.
         */
        final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        protected void onExecute(Task.PromiseArgs args) {
            Activity activity = (Activity) args.get(0);
            String unitId = args.getString(1);
            // The item built and clamped by showInterstitial; it is the success value whether the
            // grant comes from the delay or from the dismissal.
            RewardItem item = (RewardItem) args.get(2);
            InterstitialAd ad = (InterstitialAd) interstitialAds.get(unitId);

            if (ad == null) {
                // The load resolves with null, so its result is not used and the ad is read from
                // the map again.
                loadInterstitial(unitId).onError((error) -> onAdErrorResult((AdException) error)).onError((error) -> onError((Throwable) error)).thenOn((result) -> onPreloadedAd(unitId, activity, item, result));
            } else {
                showInterstitialAd(activity, ad, item);
            }
        }

        private void onAdErrorResult(AdException result) {
            notifyFailed(result);
        }

        private void onError(Throwable t) {
            notifyError(t);
        }

        private void onPreloadedAd(String unitId, Activity activity, RewardItem item, Object result) {
            InterstitialAd ad = (InterstitialAd) interstitialAds.get(unitId);
            if (ad != null) {
                showInterstitialAd(activity, ad, item);
            } else {
                notifyError(new IllegalStateException("Unable to found the just loaded interstitialAd from the preloaded ads cache."));
            }
        }

        final RewardManager getOuter() {
            return RewardManager.this;
        }

        private void showInterstitialAd(Activity activity, InterstitialAd ad, RewardItem item) {
            // When isRunning() is false nothing is shown and no callback is set.
            if(!isRunning()){
                return;
            }
            ad.show(activity);
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    callbacks.runShowCallbacks();
                    // Unless disabled, the reward is granted after a delay without waiting for the dismissal
                    if (!getOuter().retryDisabled) {
                        // Posted on the main looper, and cancelled by onAdDismissedFullScreenContent() if the ad is dismissed
                        // first. With the default 500 ms, the reward arrives half a second after
                        // onAdShowedFullScreenContent(), even while the ad is still on screen.
                        handler.postDelayed(() -> {
                            // Together with the isDone check on dismissal, success is signalled
                            // once.
                            resolveAd(item);
                        }, retryDelayMs);
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The check stops a second grant when the delayed grant from onAdShowedFullScreenContent() has already
                    // completed the task. Removing the pending handler messages afterwards cancels
                    // a delayed grant that has not run yet, so these two paths grant at most once.
                    if (!isDone()) {
                        notifySucceed(item);
                    }
                    handler.removeCallbacksAndMessages(null);
                    callbacks.runDismissCallbacks();
                }

                private void resolveAd(RewardItem item) {
                    notifySucceed(item);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    notifyError(new AdException(adError.getMessage() + "; domain=" + adError.getDomain(), AdException.showErrorType, adError.getCode()));
                }


                @Override
                public void onAdImpression() {
                    callbacks.runCompleteCallbacks();
                }

                @Override
                public void onAdClicked() {
                    callbacks.runClickCallbacks();
                }
            });
        }
    }

    /**
     * Arguments are the context and the supplier from initialize. Success means the SDK has
     * started or was already running; a consent error ends the task without starting it.
     */
    public class InitializeTask extends Task {

        @Override
        protected void onExecute(Task.PromiseArgs args) {
            Context context = (Context) args.get(0);
            Supplier depsSupplier = (Supplier) args.get(1);
            // Outside the European Union case there is no consent step.
            if (!AppLinkUtils.isInEuropeanUnion(context)) {
                initMobileAds();
                return;
            }
            // The supplier is called here and its value is cast to Promise. A null supplier or a
            // null promise means consent is requested without an activity.
            Promise depsTask = depsSupplier != null ? (Promise) depsSupplier.get() : null;
            if (depsTask == null) {
                loadConsentForm(null);
            } else {
                // onFinally requests consent whether or not the supplier's promise resolved; the
                // activity is taken from its result.
                depsTask.onFinally((result) -> loadConsentAfterActivity((Promise.PromiseResult) result));
            }
        }


        private void loadConsentAfterActivity(Promise.PromiseResult result) {
            Activity activity = (Activity) result.getResult();
            loadConsentForm(activity);
        }

        private void loadConsentForm(Activity activity) {
            // Success goes to onConsentStatus. Errors and failures end this task the same way, and
            // updateInitState then sets stateFailed.
            requestConsentInfo(activity).thenOn((result) -> onConsentStatus((ConsentInformation) result)).onError((error) -> forwardError(this, (Throwable) error)).onFailure((error) -> forwardFailure(this, (Throwable) error));
        }

        private static void forwardFailure(InitializeTask initTask, Throwable result) {
            initTask.notifyFailed((Throwable) result);
        }

        private static void forwardError(InitializeTask initTask, Throwable result) {
            initTask.notifyError((Throwable) result);
        }

        private void onConsentStatus(ConsentInformation consentInfo) {
            InitializeTask initTask = this;
            // a consent form is loaded for status 2, otherwise the ads sdk is initialized directly
            if (consentInfo.getConsentStatus() == 2) {
                UserMessagingPlatform.loadConsentForm(RewardManager.this.context, (form) -> initTask.onConsentFormLoaded(form), (error) -> initTask.onConsentFormError(error));
            } else {
                initMobileAds();
            }
        }

        /**
         * The form is only stored here and is not shown; showConsentForm(activity, true) shows it
         * later. The SDK starts either way.
         */
        private void onConsentFormLoaded(ConsentForm form) {
            setConsentForm(RewardManager.this, form);
            initMobileAds();
        }

        private void onConsentFormError(FormError error) {
            // A form load failure ends initialization before the SDK starts, with step
            // loadConsentForm.
            notifyFailed(new ConsentException(ConsentRequestType.loadConsentForm, error.getErrorCode(), error.getMessage()));
        }

        /**
         * Attempts to initialize the mobile ads sdk if possible
         */
        private void initMobileAds() {
            // MobileAds.initialize is reached only when MobileAds.getInitializationStatus() throws. A normal return sets the
            // state and then ends the task with success.
            try {
                MobileAds.getInitializationStatus();
                RewardManager.this.state = stateInitialized;
                //Previously initialized
                notifySucceed(null);
            } catch (Exception ignored) {
                // not initialized yet
                try {
                    // The completion callback sets the state and succeeds; an exception thrown by
                    // initialize ends the task as an error.
                    MobileAds.initialize(RewardManager.this.context, (result) -> onAdsInitialized(result));
                } catch (Exception e) {
                    notifyError(e);
                }
            }
        }

        private void onAdsInitialized(InitializationStatus result) {
            RewardManager.this.state = stateInitialized;
            notifySucceed(null);
        }
    }

    /**
     * Static, so it touches no manager field; callers store the result. It resolves with the same
     * ConsentInformation object it updated.
     */
    static class ConsentInfoTask extends Task {
        @Override
        protected void onExecute(Task.PromiseArgs args) {
            Activity activity = (Activity) args.get(0);
            ConsentInformation consentInfo;
            // Consent info that is passed in gets updated; only when none is passed is one
            // obtained through UserMessagingPlatform.getConsentInformation(activity).
            if (args.has(1)) {
                consentInfo = (ConsentInformation) args.get(1);
            } else {
                consentInfo = UserMessagingPlatform.getConsentInformation(activity);
            }
            ConsentInfoTask task = this;
            ConsentInformation finalConsentInfo = consentInfo;
            // Uses default request parameters. Success passes the info object on; failure becomes
            // a ConsentException with step requestConsentInfoUpdate.
            consentInfo.requestConsentInfoUpdate(activity,
                    new ConsentRequestParameters.Builder().build(),
                    () -> task.onConsentUpdated(finalConsentInfo),
                    (error) -> task.onConsentError(error)
            );
        }

        private void onConsentError(FormError error) {
            notifyFailed(new ConsentException(ConsentRequestType.requestConsentInfoUpdate, error.getErrorCode(), error.getMessage()));
        }

        private void onConsentUpdated(ConsentInformation consentInfo) {
            notifySucceed(consentInfo);
        }
    }

    /**
     * Argument 0 is the unit id. Success caches the ad and resolves with null; failure becomes an
     * AdException of loadErrorType. onAdLoaded forwards to the helper above it.
     */
    public class InterstitialLoadTask extends Task {

        @Override
        protected void onExecute(Task.PromiseArgs args) {
            String interstitialAdUnitId = (String) args.get(0);

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(RewardManager.this.context,
                    interstitialAdUnitId,
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        public void onInterstitialAdLoaded(InterstitialAd interstitialAd) {
                            // A later load for the same unit replaces the cached ad.
                            interstitialAds.put(interstitialAdUnitId, interstitialAd);
                            notifySucceed(null);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            notifyError(new AdException(loadAdError.getMessage() + "; domain=" + loadAdError.getDomain(), AdException.loadErrorType, loadAdError.getCode()));
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd o) {
                            onInterstitialAdLoaded((InterstitialAd) o);
                        }
                    });
        }
    }

    /**
     * Same as InterstitialLoadTask, but it resolves with a RewardItem from the ad's SDK item,
     * clamped with the current rewarded bounds.
     */
    public class RewardedAdLoadTask extends Task {
        @Override
        protected void onExecute(Task.PromiseArgs args) {
            String rewardedAdUnitId = (String) args.get(0);

            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(RewardManager.this.context,
                    rewardedAdUnitId,
                    adRequest,
                    new RewardedAdLoadCallback() {
                        public void onRewardedAdLoaded(RewardedAd rewardedAd) {
                            rewardedAds.put(rewardedAdUnitId, rewardedAd);
                            notifySucceed(RewardItem.fromRewarded(rewardedAd.getRewardItem(), rewardedMinReward, rewardedMaxReward));
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            notifyError(new AdException(loadAdError.getMessage() + "; domain=" + loadAdError.getDomain(), AdException.loadErrorType, loadAdError.getCode()));
                        }

                        @Override
                        public void onAdLoaded(RewardedAd o) {
                            onRewardedAdLoaded((RewardedAd) o);
                        }
                    });
        }
    }

    /**
     * Requests consent info, then shows the privacy options form, and resolves with the updated
     * info. Errors and failures from the info request are forwarded.
     */
    public class LoadAndShowConsentFormTask extends Task {

        @Override
        protected void onExecute(Task.PromiseArgs args) {
            Activity activity = (Activity) args.get(0);
            requestConsentInfo(activity).thenOn((result) -> loadAndShowForm(activity, (ConsentInformation) result)).onError((error) -> forwardError(this, (Throwable) error)).onFailure((error) -> forwardFailure(this, (Throwable) error));
        }

        private static void forwardFailure(LoadAndShowConsentFormTask task, Throwable throwable) {
            task.notifyFailed((Throwable) throwable);
        }

        private static void forwardError(LoadAndShowConsentFormTask task, Throwable throwable) {
            task.notifyError((Throwable) throwable);
        }

        private void loadAndShowForm(Activity activity, ConsentInformation consentInfo) {
            LoadAndShowConsentFormTask task = this;
            // The callback gets a null error on success, which onConsentFormDone turns into
            // success.
            UserMessagingPlatform.showPrivacyOptionsForm(activity, (error) -> task.onConsentFormDone(consentInfo, error));
        }

        private void onConsentFormDone(ConsentInformation consentInfo, FormError loadError) {
            if (loadError != null) {
                notifyFailed(new ConsentException(ConsentRequestType.loadAndShowConsentFormIfRequired, loadError.getErrorCode(), loadError.getMessage()));
            } else {
                //Load succeeded, set result to consentInfo
                notifySucceed(consentInfo);
            }
        }
    }

    /**
     * Static accessors that let the inner tasks read and set the manager's consent fields.
     */
    static ConsentInformation getConsentInfo(RewardManager manager) {
        return manager.consentInfo;
    }

    static void setConsentInfo(RewardManager manager, ConsentInformation consentInfo) {
        manager.consentInfo = consentInfo;
    }

    static void setConsentForm(RewardManager manager, ConsentForm consentForm) {
        manager.consentForm = consentForm;
    }

    /**
     * Give code in the package the ad caches keyed by unit id.
     */
    static ConcurrentHashMap getInterstitialAds(RewardManager manager) {
        return manager.interstitialAds;
    }

    static ConcurrentHashMap getRewardedAds(RewardManager manager) {
        return manager.rewardedAds;
    }

    /**
     * Shows the form held by the manager when one is passed; otherwise, or if showing it throws,
     * it requests consent info and shows a form only if one is required.
     */
    public class ShowConsentFormTask extends Task {
        @Override
        protected void onExecute(Task.PromiseArgs args) {
            Activity activity = (Activity) args.get(0);
            ConsentForm consentForm = (ConsentForm) args.get(1);
            // The field is replaced at the start from the SDK for this activity, so the
            // canRequestAds check in onShowConsentForm reads the current info.
            setConsentInfo(RewardManager.this, UserMessagingPlatform.getConsentInformation(activity));
            if (consentForm != null) {
                try {
                    // The outcome arrives in onShowConsentForm; the return skips the fallback
                    // path.
                    consentForm.show(activity, (error) -> onShowConsentForm(error));
                    return;
                } catch (Exception ignored) {
                    //ignore this error and fall back to requesting the consent info and showing the form
                }
            }
            // Fallback path: on success, loadConsentForm shows the form only if it is required;
            // errors and failures end this task.
            requestConsentInfo(activity).thenOn((result) -> loadConsentForm(activity, (ConsentInformation) result)).onError((error) -> forwardError(this, (Throwable) error)).onFailure((error) -> forwardFailure(this, (Throwable) error));
        }

        private void onConsentLoadResult(ConsentInformation consentInfo, FormError loadError) {
            if (loadError != null) {
                notifyFailed(new ConsentException(ConsentRequestType.loadAndShowConsentFormIfRequired, loadError.getErrorCode(), loadError.getMessage()));
            } else {
                //Load succeeded, set result to consentInfo
                notifySucceed(consentInfo);
            }
        }

        private void loadConsentForm(Activity activity, ConsentInformation consentInfo) {
            // The callback gets a null error on success, and the task then resolves with the info
            // from the request.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (error) -> onConsentLoadResult(consentInfo, error));
        }

        private void onShowConsentForm(FormError showError) {
            if (showError != null) {
                notifyFailed(new ConsentException(ConsentRequestType.showConsentForm, showError.getErrorCode(), showError.getMessage()));
            } else {
                // Consent has been gathered.
                if (getConsentInfo(RewardManager.this).canRequestAds()) {
                    // Consent counts as given only if canRequestAds holds after the form closes;
                    // otherwise the task fails with code 403.
                    notifySucceed(getConsentInfo(RewardManager.this));
                } else {
                    notifyFailed(new ConsentException(ConsentRequestType.loadAndShowConsentFormIfRequired, 403, "The consent was not granted or has been denied"));
                }
            }
        }

        private static void forwardFailure(ShowConsentFormTask task, Throwable throwable) {
            task.notifyFailed((Throwable) throwable);
        }

        private static void forwardError(ShowConsentFormTask task, Throwable throwable) {
            task.notifyError((Throwable) throwable);
        }
    }
}
