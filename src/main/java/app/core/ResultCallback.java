package app.core;

/**
 * Receives a result once it is known.
 */
public interface ResultCallback<T> {

    void onResult(T value);
}
