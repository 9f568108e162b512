package helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import toolkit.ActivityWatcher;

/**
 * Starts an activity (or waits for it, with LAUNCH_FLAG_SECONDARY) and runs some work on it once
 * it is resumed, after a delay.
 */
public final class ActivityLauncher {

    // Brings the activity to the front, reusing a running one.
    public static final int LAUNCH_FLAG_PRIMARY = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    // Starts nothing: waits for the activity's next resume.
    public static final int LAUNCH_FLAG_SECONDARY = 0;
    // Starts the activity in a new task, in place of everything shown before.
    public static final int RESTART_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    public static final int launchOptions = Intent.FLAG_ACTIVITY_NEW_TASK;

    private ActivityLauncher() {
    }

    // The callback gets the resumed activity and ActivityWatcher.STATE_RESUMED.
    public static void runWhenActivityReady(Context context, Class<? extends Activity> activityClass, final ActivityWatcher.Callback callback, int flags, final long delayMillis) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ActivityWatcher.watch((Application) context.getApplicationContext(), activityClass, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int state) {
                ActivityWatcher.unwatch(this);
                handler.postDelayed(() -> callback.onRun(activity, state), delayMillis);
            }
        }, ActivityWatcher.STATE_RESUMED);
        if (flags != LAUNCH_FLAG_SECONDARY) {
            context.startActivity(new Intent(context, activityClass).addFlags(flags));
        }
    }

    public static void runWhenActivityReady(Context context, Class<? extends Activity> activityClass, final Runnable work, int flags, long delayMillis) {
        runWhenActivityReady(context, activityClass, (activity, state) -> work.run(), flags, delayMillis);
    }
}
