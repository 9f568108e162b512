/*
 * Small static helpers over Promise: a test for whether a promise is still pending, and a timeout
 * wrapper that stops a listener from being notified once a delay on the main looper has passed.
 */
package app.io2;

import android.os.Handler;
import android.os.Looper;

import promise.Promise;

public abstract class PromiseUtils {

    public static boolean isPending(Promise promise) {
      // A null promise is not pending.
      return promise != null && !promise.isFailed() && !promise.isDone();
    }

    public static Promise withTimeout(Promise promise, Promise.PromiseListener listener, long millis) {
        final DeferredPromise deferred = new DeferredPromise();
        promise.thenOn(listener);
        deferred.forwardTo(promise);

        // Zero or negative millis means no timeout. The cancel step always runs on the main
        // thread, whichever thread called this.
        if (millis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> cancelPending(deferred, promise, listener), millis);
        }

        return deferred;
    }

    private static void cancelPending(final DeferredPromise deferred, final Promise promise, final Promise.PromiseListener listener) {

        deferred.cancel();
        // The listener is detached only if the promise has not failed.
        if (!promise.isFailed())
            promise.removeListener(listener); // no more notified
    }


}
