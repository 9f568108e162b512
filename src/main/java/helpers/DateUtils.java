/*
 * Formats epoch milliseconds for display and tells whether one falls on today's calendar day.
 */
package helpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates shown to the user and calendar-day checks, in the device's time zone.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatDateTime(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    public static boolean isToday(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        // Year and day of year decide it together: the same day number in another year is not
        // today.
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
