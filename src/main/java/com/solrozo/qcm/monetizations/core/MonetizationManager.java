/*
 * Owns a single reward engine, turns activity lifecycle callbacks into named events for registered
 * handlers, and shows ads behind a progress dialog. initialize builds the shared instance: the
 * constructor creates the RewardManager and attaches an ActivityTracker, whose callbacks go
 * through Module.sendEvent to dispatchEvent. dispatchEvent looks up the handlers that
 * registerHandler filed under each event name. A handler gets a ResultHolder whose load calls
 * show, which asks the engine for an interstitial or a rewarded ad. The enabled flag gates both
 * dispatch and isActive, and setEnabled reports each real change to the StateListener queue.
 */
package com.solrozo.qcm.monetizations.core;

import app.dialog.ProgressDialogFragment;
import app.io2.AppUtils;
import app.io2.LazyPromise;
import app.resources3.StringResources;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.utils.AppLinkUtils;

import function.Supplier;
import events.EventArgs;
import promise.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MonetizationManager {
    /**
     * Passed to RewardManager.create in the constructor and again to initializeIfNeeded each time
     * startEngine runs.
     */
    private final Supplier config;
    /**
     * Listeners told by setEnabled; a concurrent queue, so iterating it while listeners are added
     * does not throw ConcurrentModificationException.
     */
    ConcurrentLinkedQueue stateListeners;
    /**
     * Replaced by every initialize call; getInstance returns null until the first one.
     */
    private static MonetizationManager instance;
    private Application application;

    private RewardManager engine;
    /**
     * When false, dispatchEvent returns false at once and isActive reports false, whatever the
     * engine says.
     */
    private boolean enabled = true;
    /**
     * Holds one handler per module name, so registering a second handler under the same name
     * replaces only this mapping; the old handler stays in its event lists.
     */
    private HashMap handlersByName = new HashMap();
    /**
     * Maps an event name to the ordered list of distinct handlers that dispatchEvent tries in
     * turn.
     */
    private HashMap handlersByEvent = new HashMap();
    ActivityTracker activityTracker;

    /**
     * Created fresh for each dispatch and shared by all handlers of that dispatch, so one handler
     * can call load and another can wait on getPromise.
     */
    public static class ResultHolder {
        Promise result;
        LazyPromise promise;
        MonetizationManager owner;

        ResultHolder(MonetizationManager owner) {
            this.owner = owner;
        }

        /**
         * Built once and cached; the callable reads result only when the lazy promise runs, so a
         * handler may take this promise before any load has set result.
         */
        public promise.Promise getPromise() {
            if (promise != null) return promise;

            return promise = new LazyPromise(new Callable<processing.Promise>() {
                @Override
                public processing.Promise call() {
                    return (processing.Promise) result;
                }
            });
        }

        /**
         * Passes -1 as the timeout through to show.
         */
        public Promise load(FragmentActivity activity, int type, String placement, String contentUrl) {
            return loadWithTimeout(activity, type, placement, contentUrl,-1);
        }

        /**
         * Stores the engine's promise and then starts the cached lazy promise, if getPromise
         * already created one; a lazy promise created later is not started here.
         */
        public Promise loadWithTimeout(FragmentActivity activity, int type, String placement, String contentUrl, double timeoutSeconds) {
            Promise promise = owner.show(activity, type, placement, contentUrl,timeoutSeconds);
            this.result = promise;
            if (this.promise != null) {
                this.promise.start();
            }
            return result;
        }
    }

    /**
     * Tracks the last resumed activity and sends lifecycle events only while resumed is set, so
     * nothing is sent before the first resume or after a stop that outlasted the timeout.
     */
    public static class ActivityTracker extends Module implements Application.ActivityLifecycleCallbacks {
        // Set once an activity was resumed, cleared when the current activity stays stopped for a while
        boolean resumed = false;

        public static String RESUMED_EVENT = "activity_resumed";
        public static String DESTROYED_EVENT = "activity_destroyed";
        public static String SAVE_STATE_EVENT = "activity_save_instance_state";
        public static String PAUSED_EVENT = "activity_paused";
        public static String STOPPED_EVENT = "activity_stopped";
        public static String CREATED_EVENT = "activity_created";
        public static String STARTED_EVENT = "activity_started";
        /**
         * Runs on the main looper; after the current activity stops, resumeTimeout clears resumed
         * 3000 ms later unless onActivityStarted cancels it first.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable resumeTimeout = new Runnable() {
            @Override
            public void run() {
                resumed = false;
            }
        };
        /**
         * Set in onActivityResumed; activityClass lets the created, started and resumed callbacks
         * skip a new instance of the same class as the last resumed one.
         */
        Activity currentActivity;
        Class activityClass;

        @Override
        public void onAttach(MonetizationManager parent, Application application) {
            // Registration is undone only in initialize, which unregisters the previous instance's
            // tracker before replacing it.
            application.registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (!AppLinkUtils.isAppObject(activity))
                return;
            // Example: if activity A was last resumed and A is recreated, no CREATED event is
            // sent; a different activity B does get one.
            boolean isSameActivity = activity != null && activity.getClass() == activityClass;
            if (activity instanceof FragmentActivity && !isSameActivity) {
                if (resumed) sendEvent((FragmentActivity) activity, CREATED_EVENT, bundle);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (!AppLinkUtils.isAppObject(activity))
                return;
            if (activity instanceof FragmentActivity) {
                if (resumed) sendEvent((FragmentActivity) activity, DESTROYED_EVENT);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!AppLinkUtils.isAppObject(activity))
                return;
            if (activity instanceof FragmentActivity) {
                if (resumed) sendEvent((FragmentActivity) activity, PAUSED_EVENT);
            }
        }

        @Override
        public void onActivityPreCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!AppLinkUtils.isAppObject(activity))
                return;
            // The event is checked against the previous activity before the fields below are
            // overwritten; resumed is set only afterwards, so the very first resume sends no
            // event.
            boolean isSameActivity = activity != null && activity.getClass() == activityClass;
            if (activity instanceof FragmentActivity && !isSameActivity) {
                if (resumed) sendEvent((FragmentActivity) activity, RESUMED_EVENT);
            }
            // Every app activity updates these fields, including ones that are not
            // FragmentActivity.
            this.currentActivity = activity;
            this.activityClass = activity != null ? activity.getClass() : null;
            this.resumed = true;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            if (!AppLinkUtils.isAppObject(activity))
                return;
            if (activity instanceof FragmentActivity) {
                if (resumed) sendEvent((FragmentActivity) activity, SAVE_STATE_EVENT, bundle);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (!AppLinkUtils.isAppObject(activity))
                return;
            boolean isSameActivity = activity != null && activity.getClass() == activityClass;
            if (activity instanceof FragmentActivity && !isSameActivity) {
                if (resumed) sendEvent((FragmentActivity) activity, STARTED_EVENT);
            }
            // Returning within 3000 ms keeps resumed true; a later return finds resumed false, so
            // that activity's started and resumed events are skipped, and its resume then sets
            // resumed again.
            handler.removeCallbacks(resumeTimeout);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!AppLinkUtils.isAppObject(activity))
                return;
            if (activity instanceof FragmentActivity) {
                if (resumed) sendEvent((FragmentActivity) activity, STOPPED_EVENT);
            }
            // Only the stop of the last resumed activity arms the timeout, so stopping an older
            // activity behind it changes nothing.
            if (resumed && activity == currentActivity) {
                handler.postDelayed(resumeTimeout, 3000);
            }
        }
    }

    public static interface EventHandler {
        boolean handle(FragmentActivity activity, String event, ResultHolder result, EventArgs args);
    }

    /**
     * A module must be bound through attachModule before sendEvent can reach a manager; until then
     * owner is null and sendEvent returns false.
     */
    public static abstract class Module {
        MonetizationManager owner;
        boolean enabled = true;

        /**
         * Sets owner before onAttach, so code in onAttach can already send events.
         */
        private void bindTo(MonetizationManager manager) {
            owner = manager;
            onAttach(manager, manager.application);
        }

        public abstract void onAttach(MonetizationManager parent, Application application);

        /**
         * Returns true only when some handler reported the event as handled.
         */
        protected boolean sendEvent(FragmentActivity activity, String event, Object... args) {
            if (activity != null && owner != null && enabled)
                return owner.dispatchEvent(activity, event, args);
            return false;
        }
    }

    /**
     * The tracker is attached last, after application is set, because onAttach registers callbacks
     * on that application.
     */
    private MonetizationManager(Application application, String games, Supplier config) {
        stateListeners = new ConcurrentLinkedQueue();
        this.config = config;
        this.engine = RewardManager.create(application, games, config);
        this.application = application;
        attachModule(activityTracker = new ActivityTracker());
    }

    /**
     * Stops at the first handler that returns true, so handlers registered earlier for an event
     * take priority.
     */
    private boolean dispatchEvent(FragmentActivity activity, String event, Object... args) {
        if (!enabled)
            return false;
        List<EventHandler> handlers = (List<EventHandler>) handlersByEvent.get(event);
        if (handlers != null && !handlers.isEmpty()) {
            // Iterates over a copy, so a handler that registers or removes handlers during
            // dispatch does not break this loop.
            handlers = new ArrayList<EventHandler>(handlers);
            ResultHolder result = new ResultHolder(this);
            for (EventHandler handler : handlers) {
                if (handler.handle(activity, event, result, new EventArgs(args))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static MonetizationManager getInstance() {
        return instance;
    }

    /**
     * Calling it again drops the old instance: its tracker is unregistered and its pending timeout
     * removed, so two trackers never feed events at once.
     */
    public static MonetizationManager initialize(Application application, String games, Supplier config) {
        if (application == null) {
            throw new IllegalArgumentException("given application can't be null");
        } else {
            if (instance != null && instance.activityTracker != null) {
                instance.application.unregisterActivityLifecycleCallbacks(instance.activityTracker);
                instance.activityTracker.handler.removeCallbacks(instance.activityTracker.resumeTimeout);
            }
            instance = new MonetizationManager(application, games, config);
            instance.start();
            return instance;
        }
    }

    private void start() {
        startEngine();
    }

    /**
     * Needs both this class's instance and RewardManager's own instance check to be true.
     */
    public static boolean isReady() {
        return instance != null && RewardManager.isInstanceCreated();
    }

    public static interface StateListener {
        void onEnabledChanged(boolean active);
    }

    public boolean addStateListener(StateListener listener) {
        return AppUtils.addToQueue(stateListeners, listener, true, -1);
    }

    /**
     * The attached listener does nothing with the value; callers use the returned promise to wait
     * for the engine.
     */
    public promise.Promise startEngine() {
        return this.engine.initializeIfNeeded(this.config).thenOn(new promise.Promise.PromiseListener() {
            public void onResult(Void value) {
            }

            @Override
            public void onPromise(Object promise) {
                this.onResult((Void) promise);
            }
        });
    }

    public RewardManager getEngine() {
        return this.engine;
    }

    /**
     * All three conditions must hold: manager enabled, engine present, and the engine allowing
     * ads.
     */
    public boolean isActive() {
        return this.enabled && this.engine != null && this.engine.isAdsAllowed();
    }

    /**
     * Adding the same handler to the same event twice keeps one entry; the name mapping is
     * overwritten each time.
     */
    public MonetizationManager registerHandler(String moduleName, EventHandler handler, String event) {
        this.handlersByName.put(moduleName, handler);
        List<EventHandler> eventHandlers = (List<EventHandler>) this.handlersByEvent.get(event);
        if (eventHandlers == null) {
            eventHandlers = new ArrayList<EventHandler>();
            this.handlersByEvent.put(event, eventHandlers);
        }

        if (!eventHandlers.contains(handler)) {
            eventHandlers.add(handler);
        }

        return this;
    }

    public MonetizationManager registerHandlers(String moduleName, EventHandler handler, String... events) {
        for (String event : events) {
            registerHandler(moduleName, handler, event);
        }
        return this;
    }

    /**
     * Returns false and leaves the module as it is if it already has an owner, so a module binds
     * to one manager only.
     */
    public boolean attachModule(MonetizationManager.Module module) {
        if (module.owner == null) {
            module.bindTo(this);
            return true;
        }
        return false;
    }

    public int removeHandlersByName(String moduleName) {
        return this.removeHandlers(moduleName, null);
    }

    /**
     * A non-null name removes the handler currently mapped to that name and drops the name; a null
     * name with an event clears that event's list; both null clears everything and returns the
     * total number of entries removed.
     */
    public int removeHandlers(String moduleName, String event) {
        int result = 0;
        if (moduleName != null) {
            EventHandler handler = (MonetizationManager.EventHandler) this.handlersByName.get(moduleName);
            if (event == null) {
                if (!this.handlersByEvent.isEmpty()) {
                    // Loops over a copy of the map, so emptied lists can be removed from the
                    // original during the loop; result counts each non-null list visited, whether
                    // or not it held the handler.
                    for (Map.Entry<String, List<EventHandler>> entry : new HashMap<String, List<EventHandler>>(this.handlersByEvent).entrySet()) {
                        if (entry.getValue() != null) {
                            ((List) entry.getValue()).remove(handler);
                            ++result;
                        }

                        if (((List) entry.getValue()).isEmpty()) {
                            this.handlersByEvent.remove(entry.getKey());
                        }
                    }
                }
            } else {
                List<EventHandler> eventHandlers = (List<EventHandler>) this.handlersByEvent.get(event);
                if (eventHandlers != null && eventHandlers.remove(handler)) {
                    result = 1;
                }
            }

            // The name is dropped whether or not the handler was found in any list.
            this.handlersByName.remove(moduleName);
        } else if (event != null) {
            // Empties the list but keeps it under its event key, and leaves handlersByName
            // untouched.
            List<EventHandler> handlers = (List<EventHandler>) this.handlersByEvent.get(event);
            if (handlers != null) {
                result = handlers.size();
                handlers.clear();
            }
        } else {
            if (!this.handlersByEvent.isEmpty()) {
                for (Map.Entry<String, List<EventHandler>> entry : (Set<Map.Entry<String, List<EventHandler>>>) this.handlersByEvent.entrySet()) {
                    if (entry.getValue() != null) {
                        result += ((List) entry.getValue()).size();
                    }
                }
            }

            this.handlersByEvent.clear();
            this.handlersByName.clear();
        }

        return result;
    }

    /**
     * Type 1 shows an interstitial with contentUrl and the timeout; any other type shows a
     * rewarded ad, and those two arguments go unused.
     */
    public Promise show(FragmentActivity activity, int type, String placement, final String contentUrl, final double timeoutSeconds) {
        ProgressDialogFragment dialog;
        Promise resPromise;
        boolean hasAds;
        // Availability is read before the show call starts, so the dialog decision reflects the
        // state before the request.
        if (type == 1) {
            hasAds = this.engine.hasInterstitial(placement);
            resPromise = this.engine.showInterstitial(activity, placement, contentUrl, timeoutSeconds);
        } else {
            hasAds = this.engine.hasRewarded(placement);
            resPromise = this.engine.showRewarded(activity, placement);
        }

        // A progress dialog is shown while no ad is ready yet
        dialog = !hasAds && !activity.getSupportFragmentManager().isStateSaved() ? ProgressDialogFragment.showProgress(activity, activity.getString(StringResources.progressMessage)) : null;
        // Whatever the outcome of the ad promise, the dialog is dismissed if one was shown and is
        // still up.
        return resPromise.whenDone(o -> dismissDialog(dialog, (Promise) o));
    }

    private static void dismissDialog(ProgressDialogFragment dialog, Promise value) {
        if (dialog != null && dialog.isDialogShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Listeners are called only when the value really changes, so setting the same state twice
     * notifies once.
     */
    public void setEnabled(boolean state) {
        boolean stateChanged = state != this.enabled;
        this.enabled = state;
        if (stateChanged) {
            Iterator<StateListener> it = this.stateListeners.iterator();
            while (it.hasNext()) {
                StateListener listener = it.next();
                listener.onEnabledChanged(state);
            }
        }
    }

}
