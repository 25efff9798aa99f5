/*
 * Stand-in for Firebase crash reporting, a remote service that can't be reached here: reports are
 * only logged.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.w("FirebaseCrash", "report", throwable);
    }
}
