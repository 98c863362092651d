// Stand-in for Google Analytics (play-services-analytics-impl, which is not to be had here):
// hands out Trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker; the configuration resource is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
