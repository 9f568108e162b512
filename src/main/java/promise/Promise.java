/*
 * Defines an asynchronous handle whose listeners fire once it settles. Its default methods pair
 * aliases that call each other, so an implementation must override at least one method of each
 * pair. whenDone and onCancel are built on whenComplete by filtering PromiseResult states.
 * PromiseResult carries the end, and PromiseArgs reads start arguments by position with lenient
 * conversions.
 */
package promise;

import deferred.Deferred;

/**
 * The handle of an asynchronous result. Listeners are called once the promise is settled: a
 * listener added after that is called at once.
 * <p>
 * Each listener slot has two names, the implementations write one of them and the other one
 * delegates to it: onSuccess/thenOn, onFinally/whenComplete, removeCallback/removeListener.
 */
public interface Promise extends Deferred, BasePromise {

    /**
     * Returns whether this call did the cancelling.
     */
    boolean cancel();

    boolean isDone();

    @Override
    Promise onError(PromiseListener<Throwable> listener);

    default <V> Promise onSuccess(PromiseListener<V> listener) {
        return thenOn(listener);
    }

    default <V> Promise thenOn(PromiseListener<V> listener) {
        return onSuccess(listener);
    }

    /**
     * The listener receives a PromiseResult once the promise is settled.
     */
    default Promise onFinally(PromiseListener<PromiseResult> listener) {
        return whenComplete(listener);
    }

    default Promise whenComplete(PromiseListener<PromiseResult> listener) {
        return onFinally(listener);
    }

    /**
     * A third name for onFinally.
     */
    default Promise addListener(PromiseListener<PromiseResult> listener) {
        return onFinally(listener);
    }

    /**
     * The listener receives this promise once it is settled or cancelled.
     */
    @Override
    default <V> Promise whenDone(PromiseListener<V> listener) {
        // A cancelled end is skipped here and reported by the onCancel branch. With the default
        // onCancel, each end calls the listener through only one of the two branches.
        return onFinally(result -> {
                    if (result.getState() != PromiseResult.STATE_CANCELLED)
                        listener.onPromise((V) this);
                })
                .onCancel(ignored -> listener.onPromise((V) this));
    }

    default Promise onCancel(PromiseListener<Void> listener) {
        // Cancellation is seen only through the result state, and the listener always gets null.
        return whenComplete(result -> {
            if (result.getState() == PromiseResult.STATE_CANCELLED)
                listener.onPromise(null);
        });
    }

    default boolean removeCallback(PromiseListener listener) {
        return removeListener(listener);
    }

    default boolean removeListener(PromiseListener listener) {
        return removeCallback(listener);
    }

    boolean isFailed();

    interface PromiseListener<T> {
        void onPromise(T value);
    }

    interface PromiseCallback<T> extends PromiseListener<T> {
    }

    interface Callback<T> extends PromiseListener<T> {
    }

    /**
     * How a promise ended: its value, its error and its state (255 done, 111 error, 95 cancelled).
     */
    class PromiseResult {
        public static final int STATE_SUCCEEDED = 255, STATE_FAILED = 111, STATE_CANCELLED = 95;

        final Object result;
        final Throwable error;
        final int state;

        public PromiseResult(Object result, Throwable error, int state) {
            this.result = result;
            this.error = error;
            this.state = state;
        }

        public Object getResult() {
            return result;
        }

        public Throwable getError() {
            return error;
        }

        public int getState() {
            return state;
        }

        /**
         * True for every STATE_FAILED result, whatever the throwable.
         */
        public boolean isFailed() {
            return state == STATE_FAILED;
        }
    }

    /**
     * The arguments a process is started with, read by position.
     */
    class PromiseArgs {
        final Object[] args;

        public PromiseArgs(Object... args) {
            // A null array becomes empty, so size is 0 and has is false everywhere.
            this.args = args == null ? new Object[0] : args;
        }

        public boolean has(int index) {
            return index >= 0 && index < args.length && args[index] != null;
        }

        public int size() {
            return args.length;
        }

        public <V> V get(int index) {
            // The cast is unchecked, so a wrong type only throws ClassCastException where the
            // caller assigns the value. An index out of range gives null.
            return index >= 0 && index < args.length ? (V) args[index] : null;
        }

        public <T> T get(int index, Class<T> type) {
            Object value = get(index);
            // A value of another type reads as null, the same as a missing one.
            return type.isInstance(value) ? type.cast(value) : null;
        }

        public String getString(int index) {
            Object value = get(index);
            // A value of 42 gives "42".
            return value == null ? null : String.valueOf(value);
        }

        public int getInt(int index) {
            Object value = get(index);
            // A Number is truncated, so 3.9 gives 3. Anything else is parsed as text, so "12"
            // gives 12. A missing value becomes the text "null" and throws NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
        }

        public long getLong(int index) {
            Object value = get(index);
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
        }

        public double getDouble(int index) {
            Object value = get(index);
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
        }

        public boolean getBoolean(int index) {
            Object value = get(index);
            // parseBoolean ignores case, so "TRUE" gives true. A missing value parses as "null"
            // and gives false.
            return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
        }

        public <T> T getOrDefault(int index, Class<T> type, T defaultValue) {
            T value = get(index, type);
            // Falls back when the value is missing or of another type.
            return value != null ? value : defaultValue;
        }
    }
}
