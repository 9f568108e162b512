/*
 * Callback told about a source object paired with a target object.
 */
package callbacks;

public interface PairListener {
    void onPair(Object source, Object target);
}
