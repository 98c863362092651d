// Stand-in for a Google Analytics tracker (play-services-analytics-impl is not to be had here):
// keeps the fields set on it and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Sends nothing; logs the hit at verbose level. */
    public void send(Map<String, String> hit) {
        Log.v("Tracker", "send " + hit);
    }
}
