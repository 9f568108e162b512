package logapi;

/**
 * A logger known by a name, with one method per level.
 */
public interface NamedLogger {
    String getName();

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
