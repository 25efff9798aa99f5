/*
 * Static helpers that share an image through the system chooser, check the prefix of the SIM
 * subscriber ID, and hide the soft keyboard. The subscriber ID is cached in a static field after
 * the first non-null read.
 */
package me.galnetra.android.longscreenshot.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class ShareUtils {

    public static void shareImage(Context context, String path) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.example.android.stitchcraft.free.fileProvider", new File(path)));
            } else {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            }
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(sendIntent, "Share Image"));
    }

    private static String imsi;

    public static boolean isChinaMobile(Context context) {

        // Only a non-null ID is cached, so a null result or a SecurityException leads to a fresh
        // query on the next call.
        if (imsi != null) {
           return imsi.startsWith("460");
        }

        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            try {
                String simOperator = telephonyManager.getSubscriberId();
                if(simOperator != null) {
                    imsi = simOperator;
                    result = simOperator.startsWith("460");
                }

            }catch(Exception e){
                if(e instanceof SecurityException) {
                    Log.e("TelephonyCheck", "SecurityException");
                }
            }
        }

        return result;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View is created so that there is a view to take a window
        // token from.
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
