/*
 * Stand-in for the Crashlytics crash-reporting kit, a remote service that can't be reached here:
 * it only writes what it is given to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
