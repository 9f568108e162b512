/*
 * Keeps pending runs in one shared list and registers lifecycle callbacks on the application,
 * which check each event against that list. A matching entry is removed before its task runs, so
 * each schedule fires once, and cancel removes entries that have not fired yet.
 */
package tasks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a task once, the next time an activity of a given class reaches a given lifecycle event.
 */
public abstract class ActivityTasks {
    public static final int ON_START = 1, ON_RESUME = 2, ON_PAUSE = 3, ON_DESTROY = 4;
    public static final int DEFAULT_MODE = ON_RESUME;

    /**
     * Each entry is {activity class, task, event}, kept in scheduling order.
     */
    static final List<Object[]> scheduled = new ArrayList<>();
    static Application registeredOn;

    public interface Task {
        void onRun(Activity activity, int event);
    }

    public static void schedule(Context context, Class activityClass, Task task, int event) {
        synchronized (scheduled) {
            scheduled.add(new Object[]{activityClass, task, event});
        }
        Application application = (Application) context.getApplicationContext();
        synchronized (ActivityTasks.class) {
            // Callbacks are added only when the application differs from the one recorded last, so
            // repeated schedules share one registration.
            if (registeredOn == application)
                return;
            registeredOn = application;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
                run(activity, ON_START);
            }

            public void onActivityResumed(Activity activity) {
                run(activity, ON_RESUME);
            }

            public void onActivityPaused(Activity activity) {
                run(activity, ON_PAUSE);
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
                run(activity, ON_DESTROY);
            }
        });
    }

    /**
     * Drops every pending run of the task.
     */
    public static void cancel(Task task) {
        synchronized (scheduled) {
            scheduled.removeIf(entry -> entry[1] == task);
        }
    }

    static void run(Activity activity, int event) {
        List<Task> due = new ArrayList<>();
        synchronized (scheduled) {
            for (int i = 0; i < scheduled.size(); i++) {
                Object[] entry = scheduled.get(i);
                // isInstance also matches subclasses of the scheduled class.
                if ((int) entry[2] == event && ((Class) entry[0]).isInstance(activity)) {
                    due.add((Task) entry[1]);
                    // Stepping i back keeps the next entry, which shifts into slot i, from being
                    // skipped: removing slot 0 of two moves the second entry to 0, and i comes
                    // back to 0.
                    scheduled.remove(i--);
                }
            }
        }
        // Tasks run after the lock is released, so a task that schedules itself again for the same
        // event waits for the next one.
        for (Task task : due)
            task.onRun(activity, event);
    }
}
