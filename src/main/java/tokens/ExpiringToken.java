/*
 * Holds a key from a TokenSource together with a priority, an expiry time and a consumed flag that
 * callers can check before use.
 */
package tokens;

import java.util.concurrent.atomic.AtomicBoolean;

import sources.TokenSource;

public final class ExpiringToken {
    private final int priority;
    private final TokenSource source;
    private final String key;
    private final long expiry;
    /**
     * AtomicBoolean lets threads set and read the flag without locking; nothing resets it, so
     * consumption is one-way.
     */
    private final AtomicBoolean consumed = new AtomicBoolean(false);

    public ExpiringToken(final TokenSource source,
                         final String key,
                         final long expiry, final int priority) {
        this.source = source;
        this.key = key;
        this.expiry = expiry;
        this.priority = priority;
    }

    public final int getPriority() {
        return priority;
    }

    public final TokenSource getSource() {
        return source;
    }

    public final String getKey() {
        return key;
    }

    public final void markConsumed() {
        consumed.set(true);
    }

    /**
     * Compares against the timing.SystemClock clock's currentTimeMillis, so expiry has to use the
     * same milliseconds. Example: expiry 1000 with the clock at 1000 counts as expired.
     */
    public final boolean isExpired() {
        final long currentMillis = timing.SystemClock.getClock().currentTimeMillis();
        return expiry <= currentMillis;
    }

    public final boolean isConsumed() {
        return consumed.get();
    }
}
