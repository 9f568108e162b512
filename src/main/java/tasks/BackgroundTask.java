package tasks;

import java.util.concurrent.Callable;

/**
 * A process whose work returns its result: the value doInBackground returns succeeds the task,
 * an exception it throws ends the task as an error.
 */
public abstract class BackgroundTask<T> extends Task<T> {

    public static <T> BackgroundTask<T> create(Callable<T> callable) {
        return new BackgroundTask<T>() {
            @Override
            protected T doInBackground(PromiseArgs args) throws Exception {
                return callable.call();
            }
        };
    }

    protected abstract T doInBackground(PromiseArgs args) throws Exception;

    @Override
    protected final void onExecute(PromiseArgs args) throws Exception {
        T result = doInBackground(args);
        if (isRunning())
            notifySucceed(result);
    }

    /**
     * Milliseconds since the task was started.
     */
    public long elapsedMillis() {
        return System.currentTimeMillis() - getStartedAt();
    }
}
