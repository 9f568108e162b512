/*
 * Wraps another promise so that values reaching thenOn and whenComplete listeners first pass
 * through the decoder, while whenDone and onError register straight on the wrapped promise. Each
 * raw value is turned into a new promise by the promise provider, and the caller's listener
 * subscribes to that new promise. Error listeners are registered on the wrapped promise and also
 * kept in a local list, so that thenOn can hand them decode failures. Only listeners already in
 * that list when a decode fails hear about it.
 */
package app.io2;

import android.util.Pair;

import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;

import promise.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes results through decoder before they reach then and complete listeners. Done and error
 * listeners see the raw promise; error listeners also hear a decoder's failure.
 */
public class DecodingPromise implements Promise {
    final Promise promise;
    final Decoder decoder;
    /**
     * Maps a raw value and the decoder to the promise that delivers the decoded value. When the
     * constructor gets no handler, this is decodeToPromise.
     */
    final Provider<Pair<Object, Decoder>, Promise> promiseProvider;
    /**
     * Filled only by onError; thenOn reads it at the moment a decode fails, so listeners added
     * later miss that failure.
     */
    final List<PromiseListener> errorListeners = new ArrayList<>();

    public DecodingPromise(Promise promise, Decoder decoder) {
        this(promise, decoder, null);
    }

    public DecodingPromise(Promise promise, Decoder decoder, Provider<Pair<Object, Decoder>, Promise> promiseHandler) {

        if (promise == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");

        if (decoder == null)
            throw new IllegalArgumentException("Given decoder can't not be NULL");


        this.promise = promise;
        this.decoder = decoder;
        this.promiseProvider = promiseHandler == null ? p -> decodeToPromise(p) : promiseHandler;
    }

    /**
     * Decodes at once, on whichever thread delivers the raw value. A thrown exception becomes a
     * rejected promise instead of propagating, so it reaches the onError listeners chained on the
     * returned promise.
     */
    private static Promise decodeToPromise(Pair<Object, Decoder> pair) {
        try {
            return PromiseFactory2.resolve(pair.second.decode(pair.first));
        } catch (Exception e) {
            e.printStackTrace();
            return PromiseFactory2.reject(e);
        }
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
        promise.whenComplete(new PromiseListener() {
            @Override
            public void onPromise(Object result) {

                // Precondition: the wrapped promise hands complete listeners a PromiseResult;
                // anything else throws ClassCastException here.
                PromiseResult given = (PromiseResult) result;
                if (listener != null) {

                    // The listener receives the decoded value with the original error and state.
                    // A failed result is passed on as is; if decoding fails, the listener receives
                    // the decoding error.
                    if (given.getError() != null) {
                        listener.onPromise(given);
                        return;
                    }
                    // The provider's promise is not stored anywhere; the only link to it is the
                    // thenOn and onError chain built here.
                    promiseProvider
                            .get(Pair.create(given.getResult(), decoder))
                            .thenOn(o -> withValue(listener, given, o))
                            .onError(e -> listener.onPromise(new PromiseResult(null, e, given.getState())));
                }
            }

            // Control reaches here only after the error check above has returned for failed
            // results, so source.getError() is null. The new result therefore holds the decoded
            // value, a null error and the original state.
            private void withValue(PromiseListener target, PromiseResult source, Object r) {
                target.onPromise(new PromiseResult(r, source.getError(), source.getState()));
            }

            private void ignore(Throwable throwable) {
            }

        });
        return this;
    }

    @Override
    public Promise thenOn(PromiseListener listener) {
        if (promise != null) {
            promise.thenOn(new PromiseListener() {
                @Override
                public void onPromise(Object result) {
                    // A null listener means the decoder is never run for this value.
                    if (listener != null) {
                        // A decode failure goes to the error listeners instead.
                        promiseProvider
                                .get(Pair.create(result, decoder))
                                .thenOn(listener)
                                .onError(e -> notifyDecodingError(e));
                    }
                }

                // Passes along whatever the provider's promise rejects with (the decode exception,
                // with the default provider) to each error listener in the list at this moment.
                private void notifyDecodingError(Object error) {
                    for (PromiseListener errorListener : errorListeners)
                        errorListener.onPromise(error);
                }
            });

        }
        return this;
    }

    @Override
    public boolean removeListener(PromiseListener listener) {
        return promise != null && promise.removeListener(listener);

    }

    @Override
    public Promise onError(final PromiseListener listener) {
        // A listener added here hears failures of the wrapped promise and decode failures from
        // thenOn. Decode failures inside whenComplete go instead to that complete listener, as a
        // PromiseResult.
        promise.onError(listener);
        errorListeners.add(listener);
        return this;
    }
}
