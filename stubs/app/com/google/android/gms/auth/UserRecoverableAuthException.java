// Stand-in for the Play services auth failure the user can fix through an Intent, which
// GoogleAccountCredential catches and wraps in UserRecoverableAuthIOException (calling
// getIntent()). This host has no Play services; the stand-in GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent that lets the user fix the failure, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
