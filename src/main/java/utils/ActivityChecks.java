package utils;

import android.app.Activity;

/**
 * Checks on an activity's state.
 */
public final class ActivityChecks {

    private ActivityChecks() {
    }

    /** Whether the activity is neither finishing nor destroyed, so a dialog may be shown on it. */
    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
