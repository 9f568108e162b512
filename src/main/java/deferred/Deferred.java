package deferred;

import promise.Promise;

/**
 * A value that will be settled later; the listener is called once it is done.
 */
public interface Deferred {

    <V> Promise whenDone(Promise.PromiseListener<V> listener);
}
