package app.functions;

/**
 * Reads a value.
 */
public interface Getter {
    Object get();
}
