package promises;

/**
 * Hears how an operation ends: its result, or its error, and then that it is finished.
 */
public interface CompletionCallback<T> {

    void onSuccess(T result);

    void onError(Throwable error);

    void onFinished(boolean cancelled);
}
