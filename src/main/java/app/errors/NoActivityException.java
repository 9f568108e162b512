package app.errors;

/**
 * A task needed a screen and none was there.
 */
public class NoActivityException extends IllegalStateException {

    public NoActivityException(String message) {
        super(message);
    }
}
