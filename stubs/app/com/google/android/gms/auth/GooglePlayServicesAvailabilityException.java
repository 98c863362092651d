// Stand-in for the Play services "services missing or out of date" auth failure, which
// GoogleAccountCredential catches and wraps in GooglePlayServicesAvailabilityIOException
// (calling getConnectionStatusCode()). This host has no Play services; the stand-in
// GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
