package support;

import android.app.Activity;
import android.app.Application;

import toolkit.ActivityWatcher;

/**
 * Runs a runner on each activity of a class as it reaches the given states (see
 * ActivityWatcher), for the life of the process. A runner may guard several classes.
 */
public final class ActivityGate {

    public interface Runner {
        void onRun(Activity activity, int mode);
    }

    // Each time the activity is resumed.
    public static final int defaultOptions = ActivityWatcher.DEFAULT_EVENTS;

    private ActivityGate() {
    }

    public static void register(Application application, Class<? extends Activity> activityClass, Runner runner, int options) {
        ActivityWatcher.watch(application, activityClass, runner::onRun, options);
    }
}
