// Stand-in for firebase-database's DatabaseError (not served). The in-process database refuses
// nothing, so listeners get no error from it; the type carries what the callbacks read.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
