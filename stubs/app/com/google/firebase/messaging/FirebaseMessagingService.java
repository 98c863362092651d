// Stand-in for Firebase Cloud Messaging's service base class: this host has no Google services,
// so nothing delivers messages by itself; the host (a test) creates the subclass and calls
// onNewToken / onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called when this install gets a new messaging token. */
    public void onNewToken(String token) {
    }

    /** Called for each message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
