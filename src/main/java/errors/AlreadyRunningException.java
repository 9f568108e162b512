package errors;

/**
 * A component that runs once was started again.
 */
public class AlreadyRunningException extends IllegalStateException {

    public AlreadyRunningException(String message) {
        super(message);
    }
}
