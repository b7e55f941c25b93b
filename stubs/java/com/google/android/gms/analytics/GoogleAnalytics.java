package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics 8.4.0), which cannot run here: its
 * classes need the internals of play-services-basement 8.4.0, while the build holds basement
 * 16.0.1 for play-services-auth 16.0.1, so GoogleAnalytics.getInstance fails with
 * NoClassDefFoundError (com.google.android.gms.common.internal.zzx) under Robolectric; basement
 * 8.4.0 and analytics 16 are not served. Its trackers send nothing.
 */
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

    /** A tracker for the given property id. */
    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored here, while Google Analytics binds the new tracker to that
        // property.
        return new Tracker();
    }
}
