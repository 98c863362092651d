// Stand-in for the Play services OAuth token source that GoogleAccountCredential
// (google-api-client-android) calls: getToken(Context, String, String) and
// clearToken(Context, String). This host has no Play services and no Google servers: the token is
// "stub-token." + the account name (its email), which the local Drive replacement accepts and
// maps back to that account.
package com.google.android.gms.auth;

import android.content.Context;
import java.io.IOException;

public final class GoogleAuthUtil {
    /** Every token is this prefix followed by the account name. */
    public static final String TOKEN_PREFIX = "stub-token.";

    private GoogleAuthUtil() {
    }

    /**
     * The token for the account and scope (the scope does not change it); throws
     * GoogleAuthException when no account is named.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account selected.");
        }
        return TOKEN_PREFIX + accountName;
    }

    /** Tokens are derived, not cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
