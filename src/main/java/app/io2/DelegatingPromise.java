/*
 * Forwards each Promise call to a wrapped promise, except that each whenComplete listener is
 * wrapped in an adapter that casts the result to PromiseResult. A map from each caller listener to
 * its adapter lets removeListener detach the adapter that the wrapped promise actually holds.
 */
package app.io2;

import java.util.HashMap;
import java.util.Map;

import promise.Promise;

public class DelegatingPromise implements Promise {
    Promise promise;
    /**
     * Keyed by the caller's listener. Adding the same listener twice through whenComplete replaces
     * its entry, so only the latest adapter can still be found by that key.
     */
    final Map<PromiseListener, PromiseListener> completeWrappers = new HashMap<PromiseListener, PromiseListener>();

    public DelegatingPromise(Promise promise) {

        if (promise == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");
        this.promise = promise;
    }

    @Override
    public boolean cancel() {
        return promise != null && promise.cancel();
    }

    @Override
    public boolean isDone() {
        return promise != null && promise.isDone();
    }

    @Override
    public boolean isFailed() {
        return promise != null && promise.isFailed();
    }

    @Override
    public Promise whenDone(PromiseListener listener) {
        promise.whenDone(listener);
        return this;
    }

    @Override
    public Promise whenComplete(final PromiseListener listener) {
        PromiseListener wrapper = new PromiseListener() {
            @Override
            public void onPromise(Object result) {

                // Throws ClassCastException if the wrapped promise passes anything other than a
                // PromiseResult.
                PromiseResult result_ = (PromiseResult) result;
                if (listener != null) {
                    listener.onPromise(result_);
                }
            }

        };
        completeWrappers.put(listener, wrapper);
        promise.whenComplete(wrapper);
        return this;
    }

    @Override
    public Promise thenOn(PromiseListener listener) {

        promise.thenOn(listener);
        return this;
    }

    @Override
    public boolean removeListener(PromiseListener listener) {
        // Drops the map entry first, then tries to remove both the adapter and the listener
        // itself, because the same listener may also be registered through thenOn, whenDone or
        // onError. The result is true if either removal succeeded.
        PromiseListener wrapper = completeWrappers.remove(listener);
        boolean removed = wrapper != null && promise != null && promise.removeListener(wrapper);
        return (promise != null && promise.removeListener(listener)) || removed;

    }

    @Override
    public Promise onError(final PromiseListener listener) {
        promise.onError(listener);
        return this;
    }
}
