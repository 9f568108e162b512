package tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import promise.Promise;

/**
 * Shows a display while a promise runs: it appears after the display's delay unless the promise
 * has ended by then, and goes away when the promise ends.
 */
public class TaskProgress {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDisplay display;

    public TaskProgress setDisplay(ProgressDisplay display) {
        this.display = display;
        return this;
    }

    public TaskProgress attach(final FragmentActivity activity, final Promise promise) {
        final ProgressDisplay shown = display;
        if (shown == null || shown.first == null || promise.isDone()) {
            return this;
        }
        final Runnable show = () -> {
            if (!promise.isDone() && !activity.isFinishing()) {
                shown.first.show(activity, shown.second, promise);
            }
        };
        handler.postDelayed(show, shown.third != null ? shown.third : 0);
        promise.whenDone(ignored -> {
            handler.removeCallbacks(show);
            if (shown.first.isShowing() && !activity.isFinishing()) {
                shown.first.dismiss();
            }
        });
        return this;
    }
}
