package logging.queue;

import logwrap.WrappedLogger;

/**
 * A log call kept for later: the logger it was made on.
 */
public interface RecordedEvent {
    WrappedLogger getLogger();
}
