package callbacks;

/**
 * Receives the result of a choice or an operation once it is known.
 */
public interface ResultCallback2<T> {

    void onComplete(T result);
}
