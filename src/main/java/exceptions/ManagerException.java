package exceptions;

/**
 * A manager used before it was set up, or set up twice.
 */
public class ManagerException extends RuntimeException {

    public ManagerException(String message) {
        super(message);
    }
}
