package navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import callbacks.ResultCallback2;
import toolkit.ActivityWatcher;

/**
 * Starts an activity from a prepared intent and tells when it is resumed. The intent keeps its
 * extras; the activity class, when set, replaces its component. Started from the affinity
 * activity when it is alive (same task), else from the application in a new task.
 */
public final class ActivityLaunch {

    private final Context context;
    private Intent intent;
    private Class<? extends Activity> activityClass;
    private Activity affinity;

    public ActivityLaunch(Context context) {
        this.context = context.getApplicationContext();
    }

    public ActivityLaunch setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public ActivityLaunch setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /**
     * The activity to start from, so the new one joins its task.
     */
    public ActivityLaunch setAffinity(Activity affinity) {
        this.affinity = affinity;
        return this;
    }

    /**
     * Starts the activity. The callback (may be null) gets a {@link LaunchResult}: the activity
     * the first time an activity of the class is resumed (null activity right after the start
     * when no class is set), or the error when it could not start.
     */
    public void start(final ResultCallback2<LaunchResult> callback) {
        Intent launch = intent != null ? new Intent(intent) : new Intent();
        boolean fromActivity = affinity != null && !affinity.isFinishing();
        Context from = fromActivity ? affinity : context;
        if (activityClass != null)
            launch.setClass(from, activityClass);
        if (!fromActivity)
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityWatcher.Callback watcher = null;
        if (activityClass != null && context instanceof android.app.Application) {
            watcher = new ActivityWatcher.Callback() {
                @Override
                public void onRun(Activity activity, int state) {
                    ActivityWatcher.unwatch(this);
                    if (callback != null)
                        callback.onComplete(LaunchResult.started(activity));
                }
            };
            ActivityWatcher.watch((android.app.Application) context, activityClass, watcher, ActivityWatcher.STATE_RESUMED);
        }
        try {
            from.startActivity(launch);
            // Without a class to watch, the launch itself is the result.
            if (watcher == null && callback != null)
                callback.onComplete(LaunchResult.started(null));
        } catch (RuntimeException e) {
            if (watcher != null)
                ActivityWatcher.unwatch(watcher);
            if (callback != null)
                callback.onComplete(LaunchResult.failed(e));
        }
    }
}
