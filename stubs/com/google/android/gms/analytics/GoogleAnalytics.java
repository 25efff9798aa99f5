/*
 * Stand-in for Google Analytics, a remote service that can't be reached here: it hands out
 * trackers that log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The configuration resource is not read: nothing is sent anywhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
