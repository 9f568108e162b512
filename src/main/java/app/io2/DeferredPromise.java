/*
 * Implements a promise that is settled by hand. resolve, reject and cancel take effect only while
 * isDone is false, and each first runs the finally callbacks with a PromiseResult carrying code
 * 255, 111 or 95, then its own callback list. Callbacks registered after settling run at once if
 * their outcome matches, so a late listener still sees the result. chain and forwardTo subscribe
 * this promise to another one, letting that promise's outcome drive this one.
 */
package app.io2;

import com.quasatro.core.interfaces.Decoder;

import java.util.ArrayList;
import java.util.List;

import promise.Promise;

public class DeferredPromise implements Promise {
    private Object result;
    /**
     * settled is set by resolve and reject, cancelled by cancel; with result and error they form
     * the state read by isDone.
     */
    private boolean settled = false, cancelled = false;
    private Throwable error;

    /**
     * Raw lists of PromiseListener; a listener added twice runs twice, and removeCallback drops
     * one occurrence from each list.
     */
    List successCallbacks = new ArrayList();
    List errorCallbacks = new ArrayList();
    List cancelCallbacks = new ArrayList();
    List finallyCallbacks = new ArrayList();

    private void onCancelled(Void s) {
        cancel();
    }

    private void onCancelRequested(Void s) {
        cancel();
    }

    @Override
    public boolean cancel() {
        // A promise already resolved, rejected or cancelled cannot be cancelled; false reports
        // that nothing changed.
        if (isDone())
            return false;

        this.cancelled = true;
        for (PromiseListener finallyCallback : new ArrayList<PromiseListener>(finallyCallbacks))
            finallyCallback.onPromise(new PromiseResult(null, null, 95));

        for (PromiseListener cancelCallback : new ArrayList<PromiseListener>(cancelCallbacks)) {
            cancelCallback.onPromise(null);
        }

        return true;
    }

    public void reject(Throwable error) {
        if (isDone())
            return;

        this.settled = true;
        this.error = error;
        for (PromiseListener cancelCallback : new ArrayList<PromiseListener>(finallyCallbacks))
            cancelCallback.onPromise(new PromiseResult(null, error, 111));

        for (PromiseListener cancelCallback : new ArrayList<PromiseListener>(errorCallbacks)) {
            cancelCallback.onPromise(error);
        }
    }

    /**
     * Resolves this promise with asyncDecoder's output for the source's success value; if decoding
     * throws, this promise is rejected with that exception. Errors and cancellation of the source
     * pass straight through. A null source leaves this promise untouched.
     */
    public Promise chain(Promise promise, Decoder asyncDecoder) {
        if (promise == null)
            return this;

        promise.onSuccess(new PromiseListener() {
                    @Override
                    public void onPromise(Object result) {
                        try {
                            DeferredPromise.this.resolve(asyncDecoder.decode(result));
                        } catch (Exception e) {
                            DeferredPromise.this.reject(e);
                        }
                    }
                })
                .onError(new PromiseListener<Throwable>() {
                    @Override
                    public void onPromise(Throwable result) {
                        DeferredPromise.this.reject(result);
                    }
                }).onCancel(new PromiseListener<Void>() {
                    @Override
                    public void onPromise(Void result) {
                        DeferredPromise.this.cancel();
                    }
                });

        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isFailed() {
        return error != null;
    }

    @Override
    public boolean isDone() {
        // Covers every terminal state, so resolve(null) still marks the promise done through
        // settled even though result stays null.
        return settled || result != null || error != null || cancelled;
    }

    @Override
    public Promise onCancel(PromiseListener<Void> callback) {
        cancelCallbacks.add(callback);
        if (isDone() && cancelled) {
            callback.onPromise(null);
        }

        return this;
    }

    /**
     * A late finally listener gets a code from the current state: 111 with an error, else 95 if
     * cancelled, else 255. After reject(e) it receives (null, e, 111).
     */
    @Override
    public Promise onFinally(PromiseListener<PromiseResult> callback) {
        finallyCallbacks.add(callback);
        // 255: concluída, 111: erro, 95: cancelada
        if (isDone())
            callback.onPromise(new PromiseResult(result, error, error == null ? cancelled ? 95 : 255 : 111));

        return this;
    }

    @Override
    public Promise onSuccess(PromiseListener callback) {
        successCallbacks.add(callback);
        if (isDone() && !cancelled && error == null) {
            callback.onPromise(result);
        }
        return this;
    }

    @Override
    public boolean removeCallback(PromiseListener callback) {
        boolean ok = successCallbacks.remove(callback);
        ok |=errorCallbacks.remove(callback);
        ok |=finallyCallbacks.remove(callback);
        ok |=cancelCallbacks.remove(callback);
        return ok;
    }

    @Override
    public Promise onError(PromiseListener<Throwable> callback) {
        errorCallbacks.add(callback);
        if (isDone() && error != null) {
            callback.onPromise(error);
        }
        return this;
    }

    /**
     * Makes the outcome of to drive this promise. With no codes all three outcomes are forwarded;
     * otherwise only the listed ones, 255 for success, 111 for error and 95 for cancel, and other
     * values are ignored. For example, forwardTo(p, 111) lets p's errors reject this promise while
     * p's success is not copied.
     */
    public Promise forwardTo(Promise to, int... whats) {
        if (to == null)
            return this;

        if (whats.length == 0)
            to.onSuccess(this::resolve)
                    .onError(e -> reject(e))
                    .onCancel(a -> onCancelled(a));
        else {
            for (int what : whats) {
                if (what == 255){
                    to.onSuccess(this::resolve);
                }
                else if (what == 111)
                    to.onError(e -> reject(e));
                else if (what == 95) {
                    to.onCancel(a -> onCancelRequested(a));
                }
            }
        }

        return this;
    }

    /**
     * Returns the stored value, or null when the promise was already done, so a null return cannot
     * tell the two cases apart when resolving with null.
     */
    public Object resolve(Object result) {
        if (isDone()) {
            return null;
        }

        this.settled = true;
        this.result = result;

        // Finally callbacks run before success callbacks. Each list is copied first: a callback
        // may add one, which runs at once as the promise is settled.
        for (PromiseListener finallyCallback : new ArrayList<PromiseListener>(finallyCallbacks))
            finallyCallback.onPromise(new PromiseResult(result, null, 255));

        for (PromiseListener successCallback : new ArrayList<PromiseListener>(successCallbacks)) {
            successCallback.onPromise(result);
        }

        return result;
    }

    public void resolveEmpty() {
        resolve(null);
    }
}
