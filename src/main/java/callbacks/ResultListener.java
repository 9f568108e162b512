package callbacks;

/**
 * Listens for a result.
 */
public interface ResultListener<T> {

    void onResult(T result);
}
