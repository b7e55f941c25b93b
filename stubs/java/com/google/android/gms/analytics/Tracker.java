package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker (see GoogleAnalytics for why the library is replaced):
 * sends nothing.
 */
public class Tracker {

    Tracker() {
    }

    /**
     * This does nothing here, while Google Analytics would add the advertising id to hits.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
