package support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrozo.qcm.engines.QcmMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import toolkit.ActivityWatcher;

/**
 * Runs a tour's work on an activity of a given class once one is shown (resumed), after a delay.
 * Each scheduled listener runs once; unregister cancels every schedule of a listener, and begin
 * cancels every schedule made under a tag.
 */
public final class OnboardingHelper {

    // Waits for the next time an activity of the class is resumed.
    public static final int MODE_DEFAULT = 0;
    // Runs at once when the activity on top is of the class, otherwise as MODE_DEFAULT.
    public static final int MODE_FORCED = 1;

    public interface ActivityListener {
        // cause is ActivityWatcher.STATE_RESUMED.
        void onRun(Activity activity, int cause);
    }

    static final Handler handler = new Handler(Looper.getMainLooper());
    static final Map<ActivityListener, List<ActivityWatcher.Callback>> schedules = new HashMap<>();
    static final Map<String, List<ActivityListener>> tagged = new HashMap<>();

    private OnboardingHelper() {
    }

    public static synchronized void schedule(Context context, Class<? extends Activity> activityClass, final ActivityListener listener, int mode, final long delayMillis, String tag) {
        final ActivityWatcher.Callback watch = new ActivityWatcher.Callback() {
            @Override
            public void onRun(final Activity activity, final int state) {
                final ActivityWatcher.Callback self = this;
                ActivityWatcher.unwatch(self);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (OnboardingHelper.class) {
                            List<ActivityWatcher.Callback> watches = schedules.get(listener);
                            if (watches == null || !watches.remove(self))
                                return;
                            if (watches.isEmpty())
                                schedules.remove(listener);
                        }
                        listener.onRun(activity, state);
                    }
                }, delayMillis);
            }
        };
        List<ActivityWatcher.Callback> watches = schedules.get(listener);
        if (watches == null)
            schedules.put(listener, watches = new ArrayList<>());
        watches.add(watch);
        if (tag != null) {
            List<ActivityListener> listeners = tagged.get(tag);
            if (listeners == null)
                tagged.put(tag, listeners = new ArrayList<>());
            listeners.add(listener);
        }
        Activity top = QcmMaker.getInstance().getCurrentActivity();
        if (mode == MODE_FORCED && activityClass.isInstance(top))
            watch.onRun(top, ActivityWatcher.STATE_RESUMED);
        else
            ActivityWatcher.watch((Application) context.getApplicationContext(), activityClass, watch, ActivityWatcher.STATE_RESUMED);
    }

    public static void runOnActivity(Context context, Class<? extends Activity> activityClass, final Runnable work, int mode) {
        schedule(context, activityClass, new ActivityListener() {
            @Override
            public void onRun(Activity activity, int cause) {
                work.run();
            }
        }, mode, 0, null);
    }

    public static synchronized void unregister(ActivityListener listener) {
        List<ActivityWatcher.Callback> watches = schedules.remove(listener);
        if (watches != null)
            for (ActivityWatcher.Callback watch : watches)
                ActivityWatcher.unwatch(watch);
    }

    // Starts a new round for the tag: what was scheduled under it before is cancelled.
    public static synchronized void begin(String tag) {
        List<ActivityListener> listeners = tagged.remove(tag);
        if (listeners != null)
            for (ActivityListener listener : listeners)
                unregister(listener);
    }
}
