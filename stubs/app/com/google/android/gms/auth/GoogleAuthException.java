// Stand-in for the Play services auth failure that GoogleAccountCredential (google-api-client-
// android) catches and wraps in GoogleAuthIOException. This host has no Play services.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException() {
        super();
    }

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public GoogleAuthException(Throwable cause) {
        super(cause);
    }
}
