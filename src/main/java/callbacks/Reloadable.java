package callbacks;

import promise.Promise;

/**
 * A screen that reloads its content; the promise ends with the reload.
 */
public interface Reloadable {
    Promise reload(Object... args);
}
