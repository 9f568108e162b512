package core;

/**
 * A screen part that may take the back press before its host does.
 */
public interface BackHandler {
    // true when the back press was used here; by default it is not.
    default boolean handleBackPress() {
        return false;
    }
}
