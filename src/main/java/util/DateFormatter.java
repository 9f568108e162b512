package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates shown to the user: day/month/year and hour:minute.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(long timeMillis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(timeMillis));
    }
}
