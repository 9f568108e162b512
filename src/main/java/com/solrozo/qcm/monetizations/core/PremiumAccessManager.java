/*
 * Singleton that keeps premium points as a reward under PREMIUM_REWARD_KEY in RewardManager and
 * relays earned points to PriceListener instances on the main thread. initialize must run before
 * getInstance: it creates the instance, optionally saves the instance id, and runs init. init
 * starts the reward load task, whose outcome moves state from LOADING to ACTIVE or INACTIVE, and
 * registers the instance as a reward and billing listener. Reading, adding and spending points go
 * through RewardManager. Reward events for the key are posted through a main-looper Handler and
 * delivered in queue order.
 */
package com.solrozo.qcm.monetizations.core;

import app.io2.AppUtils;
import app.io2.DecodingPromise;
import app.io2.ProcessPromise;
import app.io2.PromiseFactory2;
import processing.Promise;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quasatro.core.interfaces.Decoder;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PremiumAccessManager extends SecureStore implements BillingManager.ResultListener2, RewardManager.RewardListener {

    /**
     * State stays STATE_NONE until init, then STATE_LOADING until the reward task completes.
     */
    public static int STATE_NONE = 0, STATE_LOADING = 1, STATE_ACTIVE = 2, STATE_INACTIVE = 3;
    static PremiumAccessManager instance;
    public static String PREMIUM_REWARD_KEY = "premium_access";
    RewardManager rewardManager;
    private Promise promise;
    /**
     * A ConcurrentLinkedQueue has weakly consistent iterators, so listeners may be added or
     * removed during a notification without a ConcurrentModificationException.
     */
    ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue<>();
    int state = STATE_NONE;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    protected PremiumAccessManager(Context context) {
        // The SecureStore is opened under the name "access_manager".
        super(context, "access_manager");
    }

    private void notifyListeners(double priceBefore, double price, int source) {
        if (!listeners.isEmpty()) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                // Entries are cast to PriceListener; addListenerAt, the only adder here, accepts
                // PriceListener.
                PriceListener l = (PriceListener) iterator.next();
                l.onPriceChanged(priceBefore, price, source);
            }
        }
    }

    private void dispatchOnMain(double before, double after, int source) {
        // Posting to the main looper means listeners always run on the UI thread, whatever thread
        // raised the reward event.
        mainHandler.post(() -> notifyListenersNow(before, after, source));
    }

    public static PremiumAccessManager getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("There is not yet any instance of the PremiumPointManager running. Please call initialize first.");
    }

    public static PremiumAccessManager initialize(Context context, String instanceId) {
        if (context == null) {
            throw new IllegalArgumentException("given context can't be null");
        }
        // Each call replaces the singleton; an earlier instance stays registered with
        // RewardManager and BillingManager.
        instance = new PremiumAccessManager(context);
        // A null or empty id skips saving it.
        if (!TextUtils.isEmpty(instanceId)) {
            instance.setInstanceIdAndSave(instanceId, false);
        }
        instance.init();
        return instance;
    }

    private void init() {
        state = STATE_LOADING;
        rewardManager = RewardManager.getInstance();
        rewardManager.addListener(this);
        promise = rewardManager.createGetRewardTask(PREMIUM_REWARD_KEY).whenDone(new Promise.PromiseCallback() {
            public void handleResult(Promise result) {
                // A null or unsucceeded result marks access inactive.
                state = result != null && result.isSucceeded() ? PremiumAccessManager.STATE_ACTIVE : PremiumAccessManager.STATE_INACTIVE;
            }

            @Override
            public void onPromise(Object o) {
                handleResult((Promise) o);
            }
        });
        // Registered for billing results, but onResult below takes no action.
        BillingManager.getInstance().addResultListener(this);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private void notifyListenersNow(double before, double after, int source) {
        notifyListeners(before, after, source);
    }

    public RewardManager.AddRewardTask addPremiumReward(double amount) {
        return rewardManager.addRewardValue(PREMIUM_REWARD_KEY, amount);
    }

    public promise.Promise getPriceAsPromise() {
        // While the load is pending, the decoder maps its double to null; otherwise an
        // already-resolved null is returned. Either way the promise resolves to null once loading
        // is over.
        if (promise != null && promise.isPending()) {
            return new DecodingPromise(new ProcessPromise(promise), new Decoder() {
                public Void decodeDouble(Double value) {
                    return null;
                }

                @Override
                public Object decode(Object o) {
                    return decodeDouble((Double) o);
                }
            });
        } else
            return PromiseFactory2.resolve(null);
    }

    public double getRewardAmount() {
        return rewardManager.getRewardAmount(PREMIUM_REWARD_KEY);
    }

    /**
     * The premium points the user holds (the premium reward's amount).
     */
    public double getPoints() {
        return getRewardAmount();
    }

    /**
     * Spends that many points; the promise gives the balance left, or fails when the user holds
     * fewer points.
     */
    public promise.Promise spendPoints(int cost) {
        // Guard against overspending: 3 points with cost 5 rejects with an IllegalStateException.
        if (getPoints() < cost)
            return PromiseFactory2.reject(new IllegalStateException("Not enough premium points: " + getPoints() + " for " + cost));
        return addPremiumReward(cost);
    }

    /**
     * The points are worth showing: the user holds some.
     */
    public boolean isPointsVisible() {
        return hasPremiumReward();
    }

    public boolean hasPremiumReward() {
        return rewardManager.hasReward(PREMIUM_REWARD_KEY);
    }

    public boolean addListener(PriceListener listener) {
        return addListenerAt(listener, -1);
    }

    public boolean addListenerAt(PriceListener listener, int index) {
        return AppUtils.addToQueue(listeners, listener, true, index);
    }

    public Double takePremiumReward() {
        return rewardManager.takeReward(PREMIUM_REWARD_KEY);
    }


    public boolean removeListener(PriceListener listener) {
        // A null listener is never queued, so removing null just returns false.
        if (listener != null) {
            return listeners.remove(listener);
        } else {
            return false;
        }
    }

    @Override
    public void onRewardEarned(RewardManager.RewardItem rewardItem, int source) {
        // Only positive amounts for the premium key are relayed; priceBefore is the amount read
        // now from RewardManager and price is the amount earned.
        if (PREMIUM_REWARD_KEY.equals(rewardItem.key) && rewardItem.amount > 0) {
            dispatchOnMain(getRewardAmount(), rewardItem.amount, source);
        }
    }

    @Override
    public void onResult(BillingManager.PurchaseInfo purchase) {

    }

    public interface PriceListener {

        void onPriceChanged(double priceBefore, double price, int source);
    }
}
