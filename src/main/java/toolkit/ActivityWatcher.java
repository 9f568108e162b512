/*
 * Tells callbacks when an activity of a watched class reaches a watched lifecycle state. One
 * shared dispatcher is registered on the Application passed to watch, and it turns created,
 * resumed and paused events into STATE_ flags. Each event takes a snapshot of the watch map and
 * calls every callback whose states include the flag and whose class matches the activity. The
 * static map and the registered Application are guarded by the class lock.
 */
package toolkit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells a callback when an activity of a given class reaches given lifecycle states, until the
 * callback is unwatched. Watching again with the same callback replaces its class and states.
 */
public final class ActivityWatcher {

    public interface Callback {
        // state is the STATE_ constant reached.
        void onRun(Activity activity, int state);
    }

    /**
     * The states are single bits, so a caller combines them with OR: STATE_CREATED | STATE_PAUSED
     * gives 5.
     */
    public static final int STATE_CREATED = 1;
    public static final int STATE_RESUMED = 2;
    public static final int STATE_PAUSED = 4;
    public static final int DEFAULT_EVENTS = STATE_RESUMED;

    private static final class Watch {
        final Class<?> activityClass;
        final int states;

        Watch(Class<?> activityClass, int states) {
            this.activityClass = activityClass;
            this.states = states;
        }
    }

    /**
     * In insertion order, so dispatch reaches callbacks in the order they were first watched;
     * watching an existing callback again keeps its place.
     */
    private static final Map<Callback, Watch> watches = new LinkedHashMap<>();
    /**
     * The one Application the dispatcher is registered on, null until the first watch.
     */
    private static Application registeredOn;

    private static final Application.ActivityLifecycleCallbacks dispatcher = new callbacks.ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            dispatch(activity, STATE_CREATED);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            dispatch(activity, STATE_RESUMED);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            dispatch(activity, STATE_PAUSED);
        }
    };

    private ActivityWatcher() {
    }

    public static synchronized void watch(Application application, Class<? extends Activity> activityClass, Callback callback, int states) {
        // A watch with another Application moves the dispatcher over, so events are never
        // delivered twice from two registrations.
        if (registeredOn != application) {
            if (registeredOn != null) {
                registeredOn.unregisterActivityLifecycleCallbacks(dispatcher);
            }
            application.registerActivityLifecycleCallbacks(dispatcher);
            registeredOn = application;
        }
        watches.put(callback, new Watch(activityClass, states));
    }

    /**
     * The dispatcher stays registered even when no watches are left.
     */
    public static synchronized void unwatch(Callback callback) {
        watches.remove(callback);
    }

    private static void dispatch(Activity activity, int state) {
        Map<Callback, Watch> current;
        synchronized (ActivityWatcher.class) {
            // The copy lets callbacks watch or unwatch while being called, and the lock is not
            // held while they run.
            current = new LinkedHashMap<>(watches);
        }
        for (Map.Entry<Callback, Watch> entry : current.entrySet()) {
            Watch watch = entry.getValue();
            // With states 6 (resumed and paused) and state 4 (paused) the AND is 4, so a match;
            // isInstance also accepts subclasses of the watched class.
            if ((watch.states & state) != 0 && watch.activityClass.isInstance(activity)) {
                entry.getKey().onRun(activity, state);
            }
        }
    }
}
