package function;

/**
 * Gives a value each time it is asked.
 */
public interface Supplier<T> {
    T get();
}
