package store;

import java.util.Collection;

/**
 * Values kept under string keys, the way a Map keeps them; each implementation decides where.
 */
public interface FlagStore<V> {
    V get(String key);

    // Returns what the implementation reports for the write (the previous or the stored value).
    V put(String key, V value);

    boolean containsKey(String key);

    V remove(String key);

    int size();

    boolean isEmpty();

    // Returns the number of entries removed.
    int clear();

    Collection<V> values();
}
