package ui;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import premium.PremiumHelper;

/**
 * Times left, in words.
 */
public final class DurationFormatter {

    private DurationFormatter() {
    }

    /**
     * The time left until endMillis, e.g. "3 days 4 hours", or in hours and minutes once fewer
     * than hoursLimit hours are left.
     */
    public static String format(Context context, long endMillis, int hoursLimit) {
        long left = endMillis - System.currentTimeMillis();
        int flags = TimeUnit.MILLISECONDS.toHours(left) < hoursLimit
                ? PremiumHelper.SHOW_HOURS | PremiumHelper.SHOW_MINUTES : PremiumHelper.SHOW_DAYS | PremiumHelper.SHOW_HOURS;
        return PremiumHelper.formatRemaining(context, left, flags);
    }
}
