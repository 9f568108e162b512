package app.exceptions;

import java.io.IOException;

/**
 * A failure with a code telling which step failed or what is missing (for example
 * "owner_password" or "user_password").
 */
public class CodedException extends IOException {
    public final String code;

    public CodedException(String message) {
        this(message, null);
    }

    public CodedException(String message, String code) {
        super(message);
        this.code = code;
    }
}
