package com.android.qmaker.core.uis.onboarding;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import cache.CacheStore;
import callbacks.ActivityLifecycleAdapter;
import data.DataManager;

/**
 * Plays the tours registered by group and name, at most one per activity, and keeps which tours
 * are done in the "onboarding" store. A tour that is done, or any tour while starts are
 * postponed, plays only when forced.
 */
public class OnboardingManager {

    static OnboardingManager instance;
    // "group/name" -> class name of the tour
    final Map<String, String> registry = new HashMap<>();
    final Map<Activity, Onboarding> running = new WeakHashMap<>();
    long postponedUntil;
    Application application;

    final Application.ActivityLifecycleCallbacks lifecycle = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityStarted(Activity activity) {
            Onboarding o = running.get(activity);
            if (o != null) o.onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Onboarding o = running.get(activity);
            if (o != null) o.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Onboarding o = running.get(activity);
            if (o != null) o.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Onboarding o = running.get(activity);
            if (o != null) o.onActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Onboarding o = running.get(activity);
            if (o != null) o.onActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Onboarding o = running.remove(activity);
            if (o != null) {
                o.onActivityDestroyed(activity);
                o.detach();
            }
        }
    };

    public static synchronized OnboardingManager getInstance() {
        if (instance == null)
            instance = new OnboardingManager();
        return instance;
    }

    static CacheStore getStore() {
        return DataManager.getStore("onboarding");
    }

    static String key(String group, String name) {
        return group + "/" + name;
    }

    public static boolean isCompleted(String group, String name) {
        return getStore().getBoolean(key(group, name), false);
    }

    public static boolean shouldShow(String group, String name) {
        return !isCompleted(group, name);
    }

    public static void markFinished(String group, String name) {
        getStore().putBoolean(key(group, name), true);
    }

    public static void markUnfinished(String group, String name) {
        getStore().remove(key(group, name));
    }

    /**
     * Registers a tour by the name of its class, made when the tour is started.
     */
    public void register(String group, String name, String className) {
        registry.put(key(group, name), className);
    }

    /**
     * Registers a tour made for one screen: on that screen it plays in place of the tour
     * registered under the same name for every screen.
     */
    public void register(String group, String name, String className, Class<? extends Activity> screen) {
        registry.put(key(group, name) + "@" + screen.getName(), className);
    }

    // Non-forced starts are refused for that long.
    public void postpone(long millis) {
        postponedUntil = SystemClock.elapsedRealtime() + millis;
    }

    public boolean isShowing(Activity activity) {
        Onboarding o = running.get(activity);
        return o != null && o.isRunning();
    }

    // A tour may show on a live activity where no other tour runs.
    public boolean canShow(Onboarding onboarding, FragmentActivity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return false;
        Onboarding current = running.get(activity);
        return current == null || current == onboarding || !current.isRunning();
    }

    public boolean start(FragmentActivity activity, String group, String name, boolean force, Object... payload) {
        return start(activity, group, name, force, payload, null);
    }

    /**
     * Returns true when the tour started. Unknown tours, tours already done or postponed (unless
     * forced), a busy or finishing activity and a tour refusing in onPrepare all return false.
     */
    public boolean start(FragmentActivity activity, String group, String name, boolean force, Object[] payload, Onboarding.OnboardingListener listener) {
        String className = activity == null ? null : registry.get(key(group, name) + "@" + activity.getClass().getName());
        if (className == null)
            className = registry.get(key(group, name));
        if (className == null || activity == null)
            return false;
        if (!force && (isCompleted(group, name) || SystemClock.elapsedRealtime() < postponedUntil))
            return false;
        Onboarding onboarding;
        try {
            onboarding = (Onboarding) Class.forName(className).newInstance();
        } catch (Exception e) {
            Log.e("onboarding", "can't make " + className, e);
            return false;
        }
        if (!canShow(onboarding, activity))
            return false;
        onboarding.manager = this;
        onboarding.group = group;
        onboarding.name = name;
        if (!onboarding.prepare(activity, payload, listener))
            return false;
        if (application != activity.getApplication()) {
            if (application != null)
                application.unregisterActivityLifecycleCallbacks(lifecycle);
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(lifecycle);
        }
        running.put(activity, onboarding);
        onboarding.start();
        return true;
    }

    // Ends the tour running on the activity, as quit by the user.
    public void dismiss(Activity activity) {
        Onboarding o = running.get(activity);
        if (o != null)
            o.notifyFinished(4);
    }

    public void notifyEvent(Activity activity, int event, Bundle data) {
        Onboarding o = running.get(activity);
        if (o != null && o.isRunning())
            o.onEventDispatched(event, data);
    }

    void onFinished(Onboarding onboarding, int reason, boolean record) {
        Activity activity = onboarding.getActivity();
        if (activity != null && running.get(activity) == onboarding)
            running.remove(activity);
        if (record && reason == Onboarding.REASON_DONE)
            markFinished(onboarding.getGroup(), onboarding.getName());
    }
}
