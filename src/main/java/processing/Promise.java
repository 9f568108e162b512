package processing;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A process run by a ProcessExecutor: the executor calls onExecute on one of its threads, and the
 * process ends with one of notifySucceed, notifyError, notifyFailed or cancel, the first of which
 * wins. Listeners are called on the main thread; one added after the end is called at once.
 * <p>
 * An error is something that went wrong while running (an exception, a timeout); a failure is an
 * answer that the process could not get (a refused request). onError hears errors, onFailed
 * failures, onFailure both of them.
 */
public abstract class Promise<T> implements promise.Promise {
    public static final int STATE_PENDING = 0, STATE_RUNNING = 1,
            STATE_SUCCEEDED = PromiseResult.STATE_SUCCEEDED, STATE_FAILED = PromiseResult.STATE_FAILED,
            STATE_CANCELLED = PromiseResult.STATE_CANCELLED;

    static final int ON_SUCCESS = 1, ON_ERROR = 2, ON_FAILED = 4, ON_CANCEL = 8, ON_DONE = 15, ON_FINALLY = 16,
            ON_FINISHED = 32, ON_CODE = 64;
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Object[]> listeners = new ArrayList<>();
    private volatile int state = STATE_PENDING;
    private T result;
    private Throwable error, failure;
    private long startedAt;
    private PromiseArgs arguments;

    /**
     * The work of the process, run on an executor thread. It ends the process through notify*,
     * now or later; an exception thrown here ends it as an error.
     */
    protected abstract void onExecute(PromiseArgs args) throws Exception;

    /**
     * Called when retry(..) hands new arguments to a process that is not done.
     */
    protected void onRetry(PromiseArgs args) {
    }

    /**
     * Called once when the process is cancelled.
     */
    protected void onCancel() {
    }

    final boolean start() {
        synchronized (this) {
            if (state != STATE_PENDING)
                return false;
            this.state = STATE_RUNNING;
            this.startedAt = System.currentTimeMillis();
        }
        onMainThread(() -> dispatchState(STATE_RUNNING, null, null));
        return true;
    }

    final void run(Object[] args) {
        if (state != STATE_RUNNING)
            return;
        try {
            arguments = new PromiseArgs(args);
            onExecute(arguments);
        } catch (Throwable e) {
            notifyError(e);
        }
    }

    public void retry(Object... args) {
        if (!isDone())
            onRetry(new PromiseArgs(args));
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postAtTime(() -> {
            if (!isDone())
                runnable.run();
        }, this, SystemClock.uptimeMillis() + delayMillis);
    }

    public void notifySucceed(T result) {
        finish(STATE_SUCCEEDED, result, null, null);
    }

    public void notifyError(Throwable error) {
        finish(STATE_FAILED, null, error, null);
    }

    public void notifyFailed(Throwable failure) {
        finish(STATE_FAILED, null, null, failure);
    }

    public void notifyCancelled() {
        cancel();
    }

    // Ends the process with its result.
    public void setResult(T result) {
        notifySucceed(result);
    }

    // Ends the process as succeeded, with no result, unless it has ended.
    public void complete() {
        notifySucceed(null);
    }

    /**
     * Ends the process with a code: as a failure (an answer, such as -200 for "nothing new"), or
     * as an error when failure is false. onDoneWithCode listeners of that code hear it.
     */
    public void failWith(int code, boolean failure) {
        CodeException exception = new CodeException(code);
        if (failure)
            notifyFailed(exception);
        else
            notifyError(exception);
    }

    // Runs the work on the main thread, unless the process has ended by then.
    public void postRunnable(Runnable runnable) {
        runDelayed(runnable, 0);
    }

    @Override
    public boolean cancel() {
        if (!finish(STATE_CANCELLED, null, null, null))
            return false;
        onCancel();
        return true;
    }

    private boolean finish(int state, T result, Throwable error, Throwable failure) {
        Runnable dispatch = () -> dispatchState(state, result, error != null ? error : failure);
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        synchronized (this) {
            if (isDone())
                return false;
            this.result = result;
            this.error = error;
            this.failure = failure;
            // Off the main thread the delivery is queued after the state changes, within this
            // lock, so that it sees the process done and a process seen done has it queued.
            this.state = state;
            if (!onMain)
                mainHandler.post(dispatch);
        }
        mainHandler.removeCallbacksAndMessages(this);
        if (onMain)
            dispatch.run();
        return true;
    }

    /**
     * Called on the main thread when the process starts running and when it ends; the end is
     * delivered to the listeners here.
     */
    protected void dispatchState(int state, Object result, Throwable error) {
        if (isDone())
            deliverPending();
    }

    /**
     * Calls, in the order they were added, the listeners not called yet; onFinished listeners
     * come after the others.
     */
    private void deliverPending() {
        List<Object[]> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (Object[] entry : targets)
            if ((Integer) entry[0] != ON_FINISHED)
                deliver(entry);
        for (Object[] entry : targets)
            if ((Integer) entry[0] == ON_FINISHED)
                deliver(entry);
    }

    /**
     * Calls the listener of the entry, once at most.
     */
    private void deliver(Object[] entry) {
        synchronized (entry) {
            if (entry[2] != null)
                return;
            entry[2] = Boolean.TRUE;
        }
        int kind = (Integer) entry[0];
        PromiseListener listener = (PromiseListener) entry[1];
        if (kind == ON_FINALLY)
            listener.onPromise(new PromiseResult(result, getError() != null ? getError() : getFailure(), state));
        else if (kind == ON_FINISHED)
            listener.onPromise(null);
        else if (kind == ON_CODE) {
            Throwable end = error != null ? error : failure;
            if (end instanceof CodeException && ((CodeException) end).code == (Integer) entry[3])
                listener.onPromise(this);
        }
        else if (kind == ON_DONE)
            listener.onPromise(this);
        else if (state == STATE_SUCCEEDED && (kind & ON_SUCCESS) != 0)
            listener.onPromise(result);
        else if (state == STATE_CANCELLED && (kind & ON_CANCEL) != 0)
            listener.onPromise(null);
        else if (error != null && (kind & ON_ERROR) != 0)
            listener.onPromise(error);
        else if (failure != null && (kind & ON_FAILED) != 0)
            listener.onPromise(failure);
    }

    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    private Promise<T> listen(int kind, PromiseListener listener) {
        return listen(kind, listener, 0);
    }

    private Promise<T> listen(int kind, PromiseListener listener, int code) {
        if (listener == null)
            return this;
        Object[] entry = {kind, listener, null, code};
        boolean done;
        synchronized (this) {
            listeners.add(entry);
            done = isDone();
        }
        if (done)
            onMainThread(this::deliverPending);
        return this;
    }

    @Override
    public <V> Promise<T> thenOn(PromiseListener<V> listener) {
        return listen(ON_SUCCESS, listener);
    }

    @Override
    public <V> Promise<T> onSuccess(PromiseListener<V> listener) {
        return listen(ON_SUCCESS, listener);
    }

    @Override
    public Promise<T> onError(PromiseListener<Throwable> listener) {
        return listen(ON_ERROR, listener);
    }

    public Promise<T> onFailed(PromiseListener<Throwable> listener) {
        return listen(ON_FAILED, listener);
    }

    public Promise<T> onFailure(PromiseListener<Throwable> listener) {
        return listen(ON_ERROR | ON_FAILED, listener);
    }

    @Override
    public Promise<T> onCancel(PromiseListener<Void> listener) {
        return listen(ON_CANCEL, listener);
    }

    /**
     * The listener receives this process once it has ended, whatever the end.
     */
    @Override
    public <V> Promise<T> whenDone(PromiseListener<V> listener) {
        return listen(ON_DONE, listener);
    }

    /**
     * The listener receives a PromiseResult once the process has ended, whatever the end.
     */
    @Override
    public Promise<T> onFinally(PromiseListener<PromiseResult> listener) {
        return listen(ON_FINALLY, listener);
    }

    @Override
    public Promise<T> whenComplete(PromiseListener<PromiseResult> listener) {
        return listen(ON_FINALLY, listener);
    }

    /**
     * The listener is called once the process has ended, whatever the end, after the other
     * listeners of that end.
     */
    public Promise<T> onFinished(PromiseListener<Void> listener) {
        return listen(ON_FINISHED, listener);
    }

    // The listener receives this process if it ends with the code, through failWith.
    public Promise<T> onDoneWithCode(PromiseListener listener, int code) {
        return listen(ON_CODE, listener, code);
    }

    /**
     * Runs the runnable once the process ends with the code (see failWith; -200 is "nothing
     * changed"), like onDoneWithCode.
     */
    public Promise<T> whenState(Runnable runnable, int code) {
        return onDoneWithCode(value -> runnable.run(), code);
    }

    @Override
    public synchronized boolean removeListener(PromiseListener listener) {
        return listeners.removeIf(entry -> entry[1] == listener);
    }

    @Override
    public boolean removeCallback(PromiseListener listener) {
        return removeListener(listener);
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public Throwable getFailure() {
        return failure;
    }

    public int getState() {
        return state;
    }

    /**
     * The arguments the process was started with, null before it runs.
     */
    public PromiseArgs getArguments() {
        return arguments;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public boolean isPending() {
        return state == STATE_PENDING;
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    @Override
    public boolean isDone() {
        int s = state;
        return s != STATE_PENDING && s != STATE_RUNNING;
    }

    public boolean isSucceeded() {
        return state == STATE_SUCCEEDED;
    }

    /**
     * The process ended with a failure (notifyFailed), not with an error (notifyError, see
     * getError): both end in STATE_FAILED.
     */
    @Override
    public boolean isFailed() {
        return state == STATE_FAILED && error == null;
    }

    public boolean isCancelled() {
        return state == STATE_CANCELLED;
    }

    /**
     * The end of a process that failWith ended, with its code.
     */
    public static class CodeException extends Exception {
        public final int code;

        public CodeException(int code) {
            super("Ended with code " + code);
            this.code = code;
        }
    }
}
