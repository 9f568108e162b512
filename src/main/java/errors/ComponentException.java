package errors;

/**
 * A component could not do what it was asked; code names the reason, when given.
 */
public class ComponentException extends RuntimeException {

    public final String code;

    public ComponentException(String message) {
        this(message, null, null);
    }

    public ComponentException(String message, String code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
