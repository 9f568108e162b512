package common;

import processing.Promise;

/**
 * A page that reloads its content; the arguments start with the refresh flags.
 */
public interface Refreshable {
    Promise reloadAsync(Object... args);

    default void refresh(int flags) {
        reloadAsync(flags);
    }
}
