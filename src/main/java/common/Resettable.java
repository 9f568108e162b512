package common;

/**
 * A page that goes back to its first state.
 */
public interface Resettable {
    void reset();
}
