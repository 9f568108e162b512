package app.exception;

/**
 * A text that does not hold a copy sheet.
 */
public class InvalidCopySheetException extends Exception {
    public InvalidCopySheetException(String message) {
        super(message);
    }
}
