package listeners;

import processing.Promise;

/**
 * Hears the processes a NamedService runs, each under its id.
 */
public interface ProcessListener {

    default void onProcessEnqueued(Promise process, String id) {
    }

    default void onProcessStarted(Promise process, String id) {
    }

    default void onProcessStateChanged(Promise process, String id, int state) {
    }

    void onProcessFinished(Promise process, String id);
}
