// Stand-in for Google Play services sign-in: this host has no Play services. The sign-in intent
// of GoogleSignInClient is answered by whoever runs the app (a test) with an Intent holding the
// GoogleSignInAccount extras; getSignedInAccountFromIntent reads it and remembers the account as
// the last signed-in one, in the application's SharedPreferences (file PREFS_NAME), so that it
// survives restarts until GoogleSignInClient.signOut()/revokeAccess().
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public final class GoogleSignIn {
    /** SharedPreferences file that holds the last signed-in account. */
    public static final String PREFS_NAME = "stub_google_sign_in";
    /** Status code of a failed sign-in (no result, or a result without an email). */
    public static final int SIGN_IN_FAILED = 12500;

    /** Scopes the last client asked for: granted when an answer names none. */
    private static Set<Scope> lastRequestedScopes = Collections.emptySet();
    /** An account signed in while no application context was reachable, not yet stored. */
    private static GoogleSignInAccount pendingAccount;

    private GoogleSignIn() {
    }

    public static synchronized GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        lastRequestedScopes = options.getScopes();
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        storePending(app);
        return new GoogleSignInClient(app, options);
    }

    /** The remembered account, or null when signed out. */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        storePending(context);
        return GoogleSignInAccount.read(prefs(context));
    }

    /**
     * Reads the answer to the sign-in intent: successful with its account, or failed with an
     * ApiException (SIGN_IN_FAILED) when the data is null or carries no email.
     */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account =
                data == null ? null : GoogleSignInAccount.fromIntent(data, lastRequestedScopes);
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_FAILED,
                    data == null ? "No sign-in result." : "The sign-in result has no account email."));
        }
        pendingAccount = account;
        storePending(currentApplication());
        return Tasks.forResult(account);
    }

    /** Whether the account was granted every one of the scopes. */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Forgets the remembered account (sign-out, revoke). */
    static synchronized void forget(Context context) {
        pendingAccount = null;
        prefs(context).edit().clear().commit();
    }

    private static void storePending(Context context) {
        if (pendingAccount != null && context != null) {
            pendingAccount.write(prefs(context));
            pendingAccount = null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The running application, through the platform's activity thread, or null. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
