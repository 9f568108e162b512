package callbacks;

/**
 * A store that tells the key it keeps an item under.
 */
public interface KeyedStore<T> {
    String keyFor(T item);
}
