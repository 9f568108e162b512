package functions;

/**
 * Gives a value when asked, and only then works it out.
 */
public interface ValueSupplier<T> {
    T get();
}
