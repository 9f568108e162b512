package listeners;

/**
 * Hears the course of a task given to Task.setCallback: its start, then its end (success, error,
 * failure or cancel), the end state and the finish. All calls come on the main thread.
 */
public interface TaskListener<T> {

    default void onStart() {
    }

    default void onProgress(int progress) {
    }

    default void onSuccess(T result) {
    }

    default void onError(Throwable error) {
    }

    default void onException(Throwable error) {
    }

    default void onFailure(Throwable failure) {
    }

    default void onCanceled() {
    }

    /**
     * The state the task ended in: 255 done, 111 error or failure, 95 cancelled.
     */
    default void onResponse(int state) {
    }

    default void onFinish() {
    }
}
