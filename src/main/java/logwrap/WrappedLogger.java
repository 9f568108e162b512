package logwrap;

import android.util.Log;

import logapi.NamedLogger;

/**
 * A logger handed out before the real one exists: its calls go to the delegate once one is set,
 * and to Android's log until then.
 */
public class WrappedLogger implements NamedLogger {
    private final String name;
    private volatile NamedLogger delegate;

    public WrappedLogger(String name) {
        this.name = name;
    }

    public void setDelegate(NamedLogger delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void debug(String message) {
        NamedLogger d = delegate;
        if (d != null) d.debug(message); else Log.d(name, message);
    }

    @Override
    public void info(String message) {
        NamedLogger d = delegate;
        if (d != null) d.info(message); else Log.i(name, message);
    }

    @Override
    public void warn(String message) {
        NamedLogger d = delegate;
        if (d != null) d.warn(message); else Log.w(name, message);
    }

    @Override
    public void error(String message) {
        NamedLogger d = delegate;
        if (d != null) d.error(message); else Log.e(name, message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        NamedLogger d = delegate;
        if (d != null) d.error(message, throwable); else Log.e(name, message, throwable);
    }
}
