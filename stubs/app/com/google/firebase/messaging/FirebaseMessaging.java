// Stand-in for Firebase Cloud Messaging's entry point: this host has no Google services. getToken()
// gives this install's messaging token: 152 characters ("stub-fcm-" then hex), generated once per
// process and kept in the application's SharedPreferences (file PREFS_NAME), so an install that
// already has one keeps it across restarts.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    /** SharedPreferences file that holds the token. */
    public static final String PREFS_NAME = "stub_firebase_messaging";
    /** Length of every token. */
    public static final int TOKEN_LENGTH = 152;

    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String processToken;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** This install's token, as an already successful task. */
    public Task<String> getToken() {
        return Tasks.forResult(token());
    }

    private static synchronized String token() {
        SharedPreferences prefs = null;
        Context app = currentApplication();
        if (app != null) {
            prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_TOKEN, null);
            if (stored != null) {
                return stored;
            }
        }
        if (processToken == null) {
            StringBuilder token = new StringBuilder("stub-fcm-");
            while (token.length() < TOKEN_LENGTH) {
                token.append(UUID.randomUUID().toString().replace("-", ""));
            }
            processToken = token.substring(0, TOKEN_LENGTH);
        }
        if (prefs != null) {
            prefs.edit().putString(KEY_TOKEN, processToken).commit();
        }
        return processToken;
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
