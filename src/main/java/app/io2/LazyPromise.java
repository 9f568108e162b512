/*
 * Defers creating the underlying processing.Promise until something needs it: any status query,
 * listener call or start invokes the factory if no process exists yet. Each listener method tries
 * to attach to the process. If the factory returned null or threw, resolve gives null, and the
 * resulting NullPointerException is caught so the listener is queued in the list for its kind. The
 * first later resolve that obtains a process replays every queue through the same public methods.
 */
package app.io2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import promise.Promise;

public class LazyPromise implements Promise {
    final Callable<processing.Promise> factory;
    /**
     * Stays null until the factory returns a non-null promise; once set, it is never replaced.
     */
    processing.Promise process;
    List<PromiseListener> thenListeners = new ArrayList<>();
    List<PromiseListener> catchListeners = new ArrayList<>();
    List<PromiseListener> doneListeners = new ArrayList<>();
    List<PromiseListener> completeListeners = new ArrayList<>();
    /**
     * Maps each caller's complete listener to the adapter registered on the process, so
     * removeListener can detach that adapter.
     */
    Map<PromiseListener, PromiseListener> completeWrappers = new HashMap<>();

    /**
     * @param factory the factory will return a processing.Promise instance
     */
    public LazyPromise(Callable<processing.Promise> factory) {
        if (factory == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");

        this.factory = factory;
    }

    /**
     * The error slot takes getError when it is set, otherwise getFailure.
     */
    private static void notifyListener(PromiseListener listener, processing.Promise promise) {
        if (listener != null) {
            listener.onPromise(new PromiseResult(promise.getResult(), promise.getError() != null ? promise.getError() : promise.getFailure(), promise.getState()));
        }
    }

    /**
     * As long as no process exists, each call invokes the factory again, so a factory that returns
     * null or throws is retried on every later call. Exceptions are printed and swallowed, and
     * null is returned.
     */
    processing.Promise resolve() {
        try {
            if (process == null) {
                process = factory.call();
                if (process == null)
                    return null;
                // The queues are replayed only after process is assigned, so the public methods
                // attach directly instead of queueing the listeners again.
                if (!thenListeners.isEmpty()) {
                    for (PromiseListener listener : thenListeners)
                        thenOn(listener);
                }
                if (!catchListeners.isEmpty()) {
                    for (PromiseListener listener : catchListeners)
                        onError(listener);
                }
                if (!doneListeners.isEmpty()) {
                    for (PromiseListener listener : doneListeners)
                        whenDone(listener);
                }
                if (!completeListeners.isEmpty()) {
                    for (PromiseListener listener : completeListeners)
                        whenComplete(listener);
                }
            }
            return process;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean cancel() {
        return resolve() != null && process.cancel();
    }

    /**
     * Forces the process to be created without registering any listener.
     */
    public void start() {
        resolve();
    }

    @Override
    public boolean isDone() {
        return resolve() != null && process.isDone();
    }

    @Override
    public boolean isFailed() {
        return resolve() != null && process.isFailed();
    }

    @Override
    public Promise whenDone(PromiseListener listener) {
        try {
            resolve().whenDone(listener);
        } catch (NullPointerException e) {
            doneListeners.add(listener);
        }
        return this;
    }

    @Override
    public Promise whenComplete(final PromiseListener listener) {
        try {
            // Completion is delivered through whenDone, with an adapter that turns the finished
            // process into a PromiseResult. The adapter is recorded only if whenDone succeeded;
            // otherwise the plain listener is queued and gets wrapped again on replay.
            PromiseListener wrapper = promise -> notifyListener(listener, (processing.Promise) promise);
            resolve().whenDone(wrapper);
            completeWrappers.put(listener, wrapper);
        } catch (NullPointerException e) {
            completeListeners.add(listener);
        }
        return this;
    }

    @Override
    public Promise thenOn(PromiseListener listener) {
        try {
            resolve().thenOn(listener);
        } catch (NullPointerException e) {
            thenListeners.add(listener);
        }
        return this;
    }

    @Override
    public boolean removeListener(PromiseListener listener) {

        // Uses the non-short-circuit | so that every queue is cleared of the listener, not just
        // the first one that holds it.
        boolean r = thenListeners.remove(listener) | catchListeners.remove(listener) | completeListeners.remove(listener);
        r |= doneListeners.remove(listener);
        if (process != null)
            r |= process.removeListener(listener) | process.removeListener(completeWrappers.remove(listener));
        return r;
    }

    @Override
    public Promise onError(PromiseListener listener) {
        try {
            resolve().onError(listener);
        } catch (NullPointerException e) {
            catchListeners.add(listener);
        }
        return this;
    }
}
