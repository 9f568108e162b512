package app.functions;

/**
 * Writes a value.
 */
public interface Setter {
    void set(Object value);
}
