package links;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import toolkit.ActivityWatcher;

/**
 * Runs a job on an activity of a given class when it is next resumed: MODE_DEFAULT on that
 * resume, MODE_DELAYED the given delay after it, MODE_REWARDED on the resume that follows a pause
 * of the activity (it comes back from a full-screen ad). The job gets the activity and the mode.
 */
public final class JobScheduler {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_DELAYED = 1;
    public static final int MODE_REWARDED = 2;

    private JobScheduler() {
    }

    public static void scheduleActivity(Context context, Class<? extends Activity> activityClass, ActivityWatcher.Callback job, int mode) {
        scheduleFor(context, activityClass, job, mode, 0);
    }

    public static void scheduleFor(Context context, Class<? extends Activity> activityClass, ActivityWatcher.Callback job, int mode, long delayMillis) {
        final Handler handler = new Handler(Looper.getMainLooper());
        int states = ActivityWatcher.STATE_RESUMED | (mode == MODE_REWARDED ? ActivityWatcher.STATE_PAUSED : 0);
        ActivityWatcher.watch((Application) context.getApplicationContext(), activityClass, new ActivityWatcher.Callback() {
            boolean paused = mode != MODE_REWARDED;

            @Override
            public void onRun(Activity activity, int state) {
                if (state == ActivityWatcher.STATE_PAUSED) {
                    paused = true;
                } else if (paused) {
                    ActivityWatcher.unwatch(this);
                    handler.postDelayed(() -> job.onRun(activity, mode), mode == MODE_DELAYED ? delayMillis : 0);
                }
            }
        }, states);
    }
}
