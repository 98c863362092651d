// Stand-in for Google Play services sign-in options: what a sign-in asks for (the scopes and the
// server client id for an auth code). This host has no Play services; the options only decide
// which scopes a stand-in sign-in grants when its answer names none (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /** Basic sign-in: the profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    private final Set<Scope> scopes;
    private final String serverClientId;

    private GoogleSignInOptions(Set<Scope> scopes, String serverClientId) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
        this.serverClientId = serverClientId;
    }

    /** The scopes asked for. */
    Set<Scope> getScopes() {
        return scopes;
    }

    /** The server client id given to requestServerAuthCode, or null. */
    String getServerClientId() {
        return serverClientId;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private String serverClientId;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestProfile() {
            scopes.add(new Scope("profile"));
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            Collections.addAll(scopes, more);
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId);
        }
    }
}
