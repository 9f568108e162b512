package logapi;

/**
 * A named tag a log call can carry, to route or filter it.
 */
public interface LogMarker {
    String getName();
}
