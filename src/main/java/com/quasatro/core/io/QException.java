package com.quasatro.core.io;

/**
 * A package that can't be read or written.
 */
public class QException extends java.io.IOException {
    public QException(String message) {
        super(message);
    }

    public QException(String message, Throwable cause) {
        super(message, cause);
    }
}
