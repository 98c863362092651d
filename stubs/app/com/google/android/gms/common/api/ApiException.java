// Stand-in for the Play services API failure: the exception a failed sign-in Task carries
// (GoogleSignIn.getSignedInAccountFromIntent with no result or no email). This host has no Play
// services; this one is built from a status code and a message.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
