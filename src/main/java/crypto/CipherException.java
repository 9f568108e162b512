package crypto;

/**
 * A cipher that could not encrypt or decrypt (wrong key, damaged data).
 */
public class CipherException extends Exception {
    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
