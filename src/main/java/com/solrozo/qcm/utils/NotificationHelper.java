package com.solrozo.qcm.utils;

import android.app.Activity;
import android.content.res.TypedArray;

/**
 * What analytics reports as the screen the user is on.
 */
public class NotificationHelper {

    /**
     * A screen of its own: an activity that is not finishing and not see-through (a translucent
     * activity, such as a dialog shown as an activity, sits over the screen the user is on).
     */
    public static boolean isTrackable(Activity activity) {
        if (activity == null || activity.isFinishing())
            return false;

        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return !a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }
}
