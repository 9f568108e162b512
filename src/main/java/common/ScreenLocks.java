package common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.WindowManager;

/**
 * Keeps a screen on and in its current orientation while a long task runs, so it is neither
 * turned off nor recreated meanwhile. Safe to call from any thread.
 */
public final class ScreenLocks {

    private ScreenLocks() {
    }

    /** Keeps the screen on and locks the current orientation. */
    public static void lock(final Activity activity) {
        activity.runOnUiThread(() -> {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            int orientation = activity.getResources().getConfiguration().orientation;
            activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        });
    }

    /** Lets the screen turn off and rotate again. */
    public static void unlock(final Activity activity) {
        activity.runOnUiThread(() -> {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        });
    }
}
