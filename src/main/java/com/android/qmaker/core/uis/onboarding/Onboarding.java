package com.android.qmaker.core.uis.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.PayLoad;

/**
 * A tour (group/name) played on one activity. OnboardingManager makes it from its registered
 * class, prepares it on the activity (onPrepare may refuse) and starts it (onStarted); the tour
 * gets its activity's lifecycle calls and the manager's events until it calls notifyFinished.
 * Finish reasons used by the tours: 2 done (recorded, not shown again unless forced), 3 failed,
 * 4 quit by the user, 5 handed over.
 */
public abstract class Onboarding {

    public interface OnboardingListener {
        void onPrepare(Onboarding onboarding);

        void onPrepared(Onboarding onboarding);

        void onOnboardingStarted(Onboarding onboarding);

        // data holds what the tour passed to notifyFinished after the reason.
        void onOnboardingFinished(Onboarding onboarding, int reason, PayLoad data);
    }

    public static final int REASON_DONE = 2;

    OnboardingManager manager;
    String group, name;
    FragmentActivity activity;
    PayLoad payLoad = new PayLoad();
    boolean running;
    protected OnboardingListener callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public OnboardingManager getManager() {
        return manager;
    }

    // The activity the tour was prepared on; null once it is destroyed.
    public FragmentActivity getActivity() {
        return activity;
    }

    public Handler getHandler() {
        return handler;
    }

    // What the tour was started with.
    public PayLoad getExecutionPayLoad() {
        return payLoad;
    }

    public boolean isRunning() {
        return running;
    }

    // Posted work is dropped when the tour finishes.
    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postAtTime(runnable, this, SystemClock.uptimeMillis() + delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable, this);
    }

    boolean prepare(FragmentActivity activity, Object[] payload, OnboardingListener listener) {
        this.activity = activity;
        this.payLoad = new PayLoad(payload != null ? payload : new Object[0]);
        this.callback = listener;
        if (callback != null)
            callback.onPrepare(this);
        if (!onPrepare(activity, payload))
            return false;
        if (callback != null)
            callback.onPrepared(this);
        return true;
    }

    void start() {
        running = true;
        if (callback != null)
            callback.onOnboardingStarted(this);
        onStarted(activity);
    }

    /**
     * Ends the tour: onFinished runs, the manager records the reason (REASON_DONE marks the tour
     * done when onFinished returns true) and the listener gets the reason and results.
     */
    public void notifyFinished(int reason, Object... results) {
        if (!running)
            return;
        running = false;
        handler.removeCallbacksAndMessages(this);
        boolean record = onFinished(reason);
        if (manager != null)
            manager.onFinished(this, reason, record);
        if (callback != null)
            callback.onOnboardingFinished(this, reason, new PayLoad(results));
    }

    // Plays the tour again from its start on the same activity.
    public void restart() {
        handler.removeCallbacksAndMessages(this);
        if (running && activity != null && !activity.isFinishing())
            onRestart();
    }

    // Drops the pending work and the tour's own state; a running tour then starts over.
    public void reset() {
        handler.removeCallbacksAndMessages(this);
        onReset();
        if (running && activity != null && !activity.isFinishing())
            onStarted(activity);
    }

    // The tour's activity is gone: it stops without a finish reason.
    void detach() {
        running = false;
        handler.removeCallbacksAndMessages(this);
        activity = null;
    }

    /**
     * Returns false when the tour can't play on this activity (it may arrange to start later).
     */
    protected boolean onPrepare(FragmentActivity activity, Object[] payload) {
        return true;
    }

    protected abstract void onStarted(FragmentActivity activity);

    protected void onRestart() {
        onStarted(activity);
    }

    public void onReset() {
    }

    /**
     * Returns whether the finish is recorded.
     */
    protected boolean onFinished(int reason) {
        return true;
    }

    // An event sent to the tour's activity through OnboardingManager.notifyEvent.
    protected void onEventDispatched(int event, Bundle data) {
    }

    protected void onActivityStarted(Activity activity) {
    }

    protected void onActivityResumed(Activity activity) {
    }

    protected void onActivityPaused(Activity activity) {
    }

    protected void onActivityStopped(Activity activity) {
    }

    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    protected void onActivityDestroyed(Activity activity) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
