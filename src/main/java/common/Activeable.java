package common;

/**
 * A page that is made the active one.
 */
public interface Activeable {
    void activate();

    boolean isActive();
}
