/*
 * Generic single-method test that answers true or false for one object.
 */
package drawer;

public interface ObjectPredicate<T> {

    boolean test(T obj);

}
