package app.errors;

/**
 * A component was used in a state that does not allow it (not set up yet, or set up twice).
 */
public class ComponentStateException extends IllegalStateException {

    public ComponentStateException(String message) {
        super(message);
    }
}
