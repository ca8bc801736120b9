// Stand-in for Firebase Realtime Database's DatabaseError: a failed read. The in-memory database
// never fails, so none is made by the stand-ins.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    public DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
