package callbacks;

import app.io2.DeferredPromise;

/**
 * The load of a package into a screen: resolved with the package once it is shown, rejected with
 * the error that kept it from being read.
 */
public class LoadTask extends DeferredPromise {

    public LoadTask onLoaded(PromiseListener listener) {
        onSuccess(listener);
        return this;
    }
}
