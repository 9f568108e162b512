/*
 * Base for monetization event handlers that let perform run only when the interval has passed
 * since the key's last recorded use. handle checks the activity and the interval, and can skip an
 * activity of the same class as the previous one. It arranges for the key's timestamp to be stored
 * when the holder's promise succeeds or fails. It returns false while the last stamp plus the
 * interval is still ahead of now, and otherwise delegates to perform. Keys pass through keyDecoder
 * before reaching the FlagStore, and the with* methods configure and chain.
 */
package com.solrozo.qcm.monetizations.core;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.interfaces.Decoder;

import store.FlagStore;

import events.EventArgs;

public abstract class RateLimitedAction implements MonetizationManager.EventHandler {

    /**
     * Static, so the repeat-activity check is shared by every instance.
     */
    static Class lastActivityClass;
    boolean skipSameActivity = false;
    long intervalMillis;
    Decoder<String, String> keyDecoder = (String key) -> key;
    FlagStore store;

    public RateLimitedAction(long intervalMillis, FlagStore store) {
        this.intervalMillis = intervalMillis;
        this.store = store;
    }

    @Override
    public boolean handle(FragmentActivity activity, String key, final MonetizationManager.ResultHolder holder, EventArgs callback) {

        // A zero or negative interval disables the handler entirely, and it returns false.
        if (AppLinkUtils.isAppObject(activity) && intervalMillis > 0) {

            // Skip when the previously handled activity has the same class
            if (skipSameActivity) {
                boolean sameActivity = false;

                if (activity != null) {
                    sameActivity = activity.getClass() == lastActivityClass;

                    // The class is recorded before deciding, so handling A then A skips the second
                    // call, while A, B, A all pass.
                    lastActivityClass = activity.getClass();
                }

                if (sameActivity) return false;
            }

            if (store != null) {
                // The listeners are attached even when the due check below returns false, so the
                // key is stamped whenever the holder's promise completes either way.
                holder.getPromise().thenOn(new promise.Promise.PromiseListener() {
                    public void onRewardItem(RewardManager.RewardItem result) {
                        markUsed(key);
                    }

                    @Override
                    public void onPromise(Object o) {
                        onRewardItem((RewardManager.RewardItem) o);
                    }
                }).onError(new promise.Promise.PromiseListener() {
                    public void onCompleted(Void result) {
                        markUsed(key);
                    }

                    @Override
                    public void onPromise(Object o) {
                        onCompleted(null);
                    }
                });
                try {
                    // Not yet due while the last recorded use is within the interval
                    String storeKey = keyDecoder.decode(key);
                    Long time = (Long) store.get(storeKey);

                    // A missing stamp counts as 0, so a key never used is always due. With last
                    // use 10,000, interval 5,000 and now 14,000, 15,000 > 14,000 and the action is
                    // not due.
                    if ((time != null ? time.longValue() : 0) + intervalMillis > System.currentTimeMillis()) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return perform(activity, key, holder, callback);
        }
        return false;
    }

    public abstract boolean perform(FragmentActivity activity, String key, MonetizationManager.ResultHolder holder, EventArgs callback);

    public RateLimitedAction withInterval(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return this;
    }

    public RateLimitedAction withKeyDecoder(Decoder keyDecoder) {
        this.keyDecoder = keyDecoder;
        return this;
    }

    public RateLimitedAction withSkipSameActivity(boolean skipSameActivity) {
        this.skipSameActivity = skipSameActivity;
        return this;
    }

    /**
     * Returns false when decoding or storing throws, including when no store was given.
     */
    public boolean markUsed(String key) {
        try {
            String storeKey = keyDecoder.decode(key);
            store.put(storeKey, System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
