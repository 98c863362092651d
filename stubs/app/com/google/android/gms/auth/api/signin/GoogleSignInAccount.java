// Stand-in for a Google Play services signed-in account. This host has no Play services: an
// account comes from the extras of the Intent that answers the stand-in sign-in intent (keys
// below), and is kept by GoogleSignIn in the context's SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import com.google.android.gms.common.api.Scope;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleSignInAccount {
    /** Account id (String); when absent, one is derived from the email. */
    public static final String EXTRA_ID = "com.google.android.gms.auth.stub.extra.ID";
    /** Account email (String); required, a result without it fails the sign-in. */
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.stub.extra.EMAIL";
    /** Display name (String). */
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.stub.extra.DISPLAY_NAME";
    /** Given name (String). */
    public static final String EXTRA_GIVEN_NAME = "com.google.android.gms.auth.stub.extra.GIVEN_NAME";
    /** Family name (String). */
    public static final String EXTRA_FAMILY_NAME = "com.google.android.gms.auth.stub.extra.FAMILY_NAME";
    /** Photo URL (String). */
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.stub.extra.PHOTO_URL";
    /** Server auth code (String) that the backend exchanges for tokens. */
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.stub.extra.SERVER_AUTH_CODE";
    /**
     * Granted scope URIs (String array). When absent, the scopes the last GoogleSignInClient asked
     * for are granted; an empty array grants none.
     */
    public static final String EXTRA_GRANTED_SCOPES = "com.google.android.gms.auth.stub.extra.GRANTED_SCOPES";

    /** The account type of getAccount(). */
    static final String ACCOUNT_TYPE = "com.google";

    private static final String KEY_ID = "id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_GIVEN_NAME = "given_name";
    private static final String KEY_FAMILY_NAME = "family_name";
    private static final String KEY_PHOTO_URL = "photo_url";
    private static final String KEY_SERVER_AUTH_CODE = "server_auth_code";
    private static final String KEY_GRANTED_SCOPES = "granted_scopes";

    private final String id;
    private final String email;
    private final String displayName;
    private final String givenName;
    private final String familyName;
    private final String photoUrl;
    private final String serverAuthCode;
    private final Set<Scope> grantedScopes;

    private GoogleSignInAccount(String id, String email, String displayName, String givenName,
            String familyName, String photoUrl, String serverAuthCode, Collection<Scope> grantedScopes) {
        this.id = id != null ? id
                : UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
    }

    /** Reads the account from a sign-in answer, or null when it has no email. */
    static GoogleSignInAccount fromIntent(Intent data, Collection<Scope> defaultScopes) {
        String email = data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return null;
        }
        Collection<Scope> scopes = defaultScopes;
        String[] granted = data.getStringArrayExtra(EXTRA_GRANTED_SCOPES);
        if (granted != null) {
            scopes = new LinkedHashSet<>();
            for (String uri : granted) {
                scopes.add(new Scope(uri));
            }
        }
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), email,
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_FAMILY_NAME), data.getStringExtra(EXTRA_PHOTO_URL),
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE), scopes);
    }

    /** Reads a stored account, or null when none is stored. */
    static GoogleSignInAccount read(SharedPreferences prefs) {
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : prefs.getStringSet(KEY_GRANTED_SCOPES, Collections.<String>emptySet())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(prefs.getString(KEY_ID, null), email,
                prefs.getString(KEY_DISPLAY_NAME, null), prefs.getString(KEY_GIVEN_NAME, null),
                prefs.getString(KEY_FAMILY_NAME, null), prefs.getString(KEY_PHOTO_URL, null),
                prefs.getString(KEY_SERVER_AUTH_CODE, null), scopes);
    }

    /** Stores this account in place of any other. */
    void write(SharedPreferences prefs) {
        Set<String> scopes = new HashSet<>();
        for (Scope scope : grantedScopes) {
            scopes.add(scope.getScopeUri());
        }
        prefs.edit().clear()
                .putString(KEY_ID, id)
                .putString(KEY_EMAIL, email)
                .putString(KEY_DISPLAY_NAME, displayName)
                .putString(KEY_GIVEN_NAME, givenName)
                .putString(KEY_FAMILY_NAME, familyName)
                .putString(KEY_PHOTO_URL, photoUrl)
                .putString(KEY_SERVER_AUTH_CODE, serverAuthCode)
                .putStringSet(KEY_GRANTED_SCOPES, scopes)
                .commit();
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    /** The platform account for this email, of type "com.google". */
    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }

    /** A stand-in account never expires; signing out forgets it. */
    public boolean isExpired() {
        return false;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{email=" + email + ", id=" + id + ", scopes=" + grantedScopes + "}";
    }
}
