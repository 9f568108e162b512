package promise;

/**
 * The error side of a promise.
 */
public interface BasePromise {

    BasePromise onError(Promise.PromiseListener<Throwable> listener);
}
