/*
 * Sends each level call straight to android.util.Log with the logger's name as tag: debug to
 * Log.d, info to Log.i, warn to Log.w, and both error forms to Log.e.
 */
package logwrap;

import android.util.Log;

import logapi.NamedLogger;

/**
 * A logger of that name writing to Android's log.
 */
public class WrappedLogger implements NamedLogger {
    private final String name;

    public WrappedLogger(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void debug(String message) {
        Log.d(name, message);
    }

    @Override
    public void info(String message) {
        Log.i(name, message);
    }

    @Override
    public void warn(String message) {
        Log.w(name, message);
    }

    @Override
    public void error(String message) {
        Log.e(name, message);
    }

    /**
     * Log.e appends the throwable's stack trace after the message.
     */
    @Override
    public void error(String message, Throwable throwable) {
        Log.e(name, message, throwable);
    }
}
