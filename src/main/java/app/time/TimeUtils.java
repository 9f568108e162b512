package app.time;

/**
 * Times as text.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Now, in milliseconds since the epoch.
     */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }
}
