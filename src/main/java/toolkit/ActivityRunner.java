package toolkit;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a task once, the next time an activity of a given class reaches a given state (resumed, or
 * left), on top of {@link ActivityWatcher}. A scheduled task can be cancelled before it runs.
 */
public final class ActivityRunner {

    /** A task run with the activity that reached the state, and that state (a WHEN_ constant). */
    public interface Task extends ActivityWatcher.Callback {
    }

    /** Run when an activity of the class resumes. */
    public static final int WHEN_RESUMED = ActivityWatcher.STATE_RESUMED;
    /** Run when an activity of the class is left (paused). */
    public static final int WHEN_LEFT = ActivityWatcher.STATE_PAUSED;

    private static final Map<Object, ActivityWatcher.Callback> pending = new HashMap<>();

    private ActivityRunner() {
    }

    /** Runs the task once, the next time an activity of the class reaches the given state. */
    public static void schedule(Application application, Class<? extends Activity> activityClass, Task task, int when) {
        watchOnce(application, activityClass, task, task, when, 0L);
    }

    /** Runs the runnable once, the next time an activity of the class reaches the given state. */
    public static void scheduleRunnable(Application application, Class<? extends Activity> activityClass, Runnable runnable, int when) {
        watchOnce(application, activityClass, runnable, (activity, state) -> runnable.run(), when, 0L);
    }

    /** Like {@link #scheduleRunnable}, the runnable being run the given delay after the state is reached. */
    public static void scheduleDelayed(Application application, Class<? extends Activity> activityClass, Runnable runnable, int when, long delayMillis) {
        watchOnce(application, activityClass, runnable, (activity, state) -> runnable.run(), when, delayMillis);
    }

    /** Cancels a task or runnable scheduled and not run yet. */
    public static synchronized void cancel(Object task) {
        ActivityWatcher.Callback callback = pending.remove(task);
        if (callback != null) {
            ActivityWatcher.unwatch(callback);
        }
    }

    private static synchronized void watchOnce(Application application, Class<? extends Activity> activityClass,
                                               Object key, ActivityWatcher.Callback action, int when, long delayMillis) {
        cancel(key);
        ActivityWatcher.Callback callback = new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int state) {
                synchronized (ActivityRunner.class) {
                    if (pending.get(key) != this) {
                        return;
                    }
                    if (delayMillis <= 0) {
                        pending.remove(key);
                    }
                }
                ActivityWatcher.unwatch(this);
                if (delayMillis > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        synchronized (ActivityRunner.class) {
                            if (pending.get(key) != this) {
                                return;
                            }
                            pending.remove(key);
                        }
                        action.onRun(activity, state);
                    }, delayMillis);
                } else {
                    action.onRun(activity, state);
                }
            }
        };
        pending.put(key, callback);
        ActivityWatcher.watch(application, activityClass, callback, when);
    }
}
