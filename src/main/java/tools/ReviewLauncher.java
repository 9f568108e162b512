package tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import callbacks.ActivityLifecycleAdapter;

/**
 * Watches the host activity while the Play in-app review sheet is asked for: the sheet covers the
 * activity, which pauses it. The handler learns whether the sheet was shown (the activity paused
 * after the launch), and again when the flow is dismissed.
 */
public class ReviewLauncher {

    /** Told whether the review sheet covered the activity. */
    public interface OnRatingHandled {
        /** result: Boolean, true once the activity was covered after the launch. */
        void onLaunchCompleted(Object result);

        /** result: Boolean, whether the sheet had been shown when the flow was dismissed. */
        void onDismissCompleted(Object result);
    }

    private Application application;
    private Application.ActivityLifecycleCallbacks watcher;
    private OnRatingHandled handler;
    private boolean shown;

    /** Starts watching the activity; the handler is told once the activity is covered. */
    public synchronized void launch(final FragmentActivity activity, OnRatingHandled handler) {
        stopWatching();
        this.handler = handler;
        this.shown = false;
        this.application = activity.getApplication();
        this.watcher = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityPaused(Activity paused) {
                if (paused == activity) {
                    onCovered();
                }
            }
        };
        application.registerActivityLifecycleCallbacks(watcher);
    }

    private void onCovered() {
        OnRatingHandled current;
        synchronized (this) {
            if (shown) {
                return;
            }
            shown = true;
            current = handler;
        }
        if (current != null) {
            current.onLaunchCompleted(Boolean.TRUE);
        }
    }

    /** Stops watching the activity and tells the handler whether the sheet was shown. */
    public void dismiss(FragmentActivity activity) {
        OnRatingHandled current;
        boolean wasShown;
        synchronized (this) {
            stopWatching();
            current = handler;
            wasShown = shown;
        }
        if (current != null) {
            current.onDismissCompleted(wasShown);
        }
    }

    /** Forgets the handler and the shown state. */
    public synchronized void reset() {
        stopWatching();
        handler = null;
        shown = false;
    }

    private void stopWatching() {
        if (application != null && watcher != null) {
            application.unregisterActivityLifecycleCallbacks(watcher);
        }
        application = null;
        watcher = null;
    }
}
