/*
 * A single test that decides whether an item of type T matches.
 */
package callbacks;

public interface Matcher2<T> {
    boolean matches(T item);
}
