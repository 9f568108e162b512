/*
 * Reports whether notifications are enabled for the app, as NotificationManagerCompat reads it.
 */
package support;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the app may show notifications.
 */
public final class NotificationSupport {

    public static boolean isAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
