package functions;

/**
 * A yes/no test on one value.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
