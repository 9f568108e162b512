package logging.queue;

/**
 * The level of a recorded log call.
 */
public enum LogLevel {
    ERROR, WARN, INFO, DEBUG
}
