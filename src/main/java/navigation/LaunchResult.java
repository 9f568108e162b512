package navigation;

import android.app.Activity;

/**
 * The outcome of an {@link ActivityLaunch}: the launched activity once it is resumed, or the
 * error that kept it from starting.
 */
public final class LaunchResult {

    private final Activity activity;
    private final Throwable error;

    private LaunchResult(Activity activity, Throwable error) {
        this.activity = activity;
        this.error = error;
    }

    static LaunchResult started(Activity activity) {
        return new LaunchResult(activity, null);
    }

    static LaunchResult failed(Throwable error) {
        return new LaunchResult(null, error);
    }

    /**
     * The launched activity, resumed; null when the launch failed.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Why the activity could not be started; null when it was.
     */
    public Throwable getError() {
        return error;
    }

    public boolean isSuccessful() {
        return error == null;
    }
}
