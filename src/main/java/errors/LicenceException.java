package errors;

/**
 * A licence, purchase or access check that can't go on; subject is what it was about (a licence,
 * an entitlement, a checked value), when there is one.
 */
public class LicenceException extends RuntimeException {

    public final Object subject;

    public LicenceException(String message) {
        this(message, null, null);
    }

    public LicenceException(String message, Object subject) {
        this(message, subject, null);
    }

    public LicenceException(String message, Object subject, Throwable cause) {
        super(message, cause);
        this.subject = subject;
    }
}
