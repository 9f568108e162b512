/*
 * Gives every activity lifecycle callback an empty default body, so an implementation registered
 * with the application overrides only the events it handles and ignores the rest.
 */
package callbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks of which an implementation overrides only those it needs.
 */
public interface ActivityLifecycleAdapter extends Application.ActivityLifecycleCallbacks {
    /**
     * Does nothing by default; when overridden, savedInstanceState is null on a fresh creation and
     * holds the saved state on a re-creation.
     */
    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    default void onActivityStarted(Activity activity) {
    }

    @Override
    default void onActivityResumed(Activity activity) {
    }

    @Override
    default void onActivityPaused(Activity activity) {
    }

    @Override
    default void onActivityStopped(Activity activity) {
    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    default void onActivityDestroyed(Activity activity) {
    }
}
