// Stand-in for the Google Play services sign-in client. This host has no Play services: the
// sign-in intent names an action no installed app handles, and whoever runs the app (a test)
// answers it with an activity result whose Intent carries the account extras of
// GoogleSignInAccount; GoogleSignIn.getSignedInAccountFromIntent reads that answer.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Set;

public class GoogleSignInClient {
    /** The action of getSignInIntent(). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.STUB_SIGN_IN";
    /** On the sign-in intent: the scope URIs asked for (String array). */
    public static final String EXTRA_REQUESTED_SCOPES = "com.google.android.gms.auth.stub.extra.REQUESTED_SCOPES";
    /** On the sign-in intent: the server client id an auth code is asked for (String), if any. */
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.stub.extra.SERVER_CLIENT_ID";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** The intent to start for a result; answer it with the account extras. */
    public Intent getSignInIntent() {
        Set<Scope> scopes = options.getScopes();
        String[] uris = new String[scopes.size()];
        int i = 0;
        for (Scope scope : scopes) {
            uris[i++] = scope.getScopeUri();
        }
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_REQUESTED_SCOPES, uris);
        if (options.getServerClientId() != null) {
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }
        return intent;
    }

    /** Forgets the signed-in account; the task is already successful. */
    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }

    /** Forgets the signed-in account, like signOut(); the task is already successful. */
    public Task<Void> revokeAccess() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
