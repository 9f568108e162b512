/*
 * Each method builds a DeferredPromise, settles it at once by resolving it with the value or
 * rejecting it with the error, and returns it.
 */
package app.io2;

import promise.Promise;

/**
 * Promises that are settled already.
 */
public abstract class PromiseFactory2 {

    public static Promise resolve(Object value) {
        DeferredPromise promise = new DeferredPromise();
        promise.resolve(value);
        return promise;
    }

    public static Promise reject(Throwable error) {
        DeferredPromise promise = new DeferredPromise();
        promise.reject(error);
        return promise;
    }
}
