/*
 * Stand-in for the Fabric SDK that starts crash-reporting kits; the service can't be reached here,
 * so starting only logs the kits it was handed.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
