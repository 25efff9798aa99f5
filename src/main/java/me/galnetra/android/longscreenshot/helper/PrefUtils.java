/*
 * Reads and writes app settings in the default SharedPreferences: the save directory, the stitch
 * orientation, the draw color, and flags for help and first-time screens. The setters use commit,
 * so each write finishes before the setter returns. Some keys are literal strings; others come
 * from string resources.
 */
package me.galnetra.android.longscreenshot.helper;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import me.galnetra.android.stitchcraft.free.R;

public class PrefUtils {
    public static String getSavePath(Context context) {
        // Defaults to a Stitchcraft folder under the public Pictures directory. Every read creates
        // the folder if it is missing, and the mkdirs result is not checked.
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_save_path_key",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Stitchcraft");

        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return path;
    }

    public static void setSavePath(Context context, String savePath) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_save_path_key", savePath).commit();
    }

    // 0 for bottom-to-top stitching, 1 otherwise
    public static int getStitchOrientation(Context context) {
        // A missing value falls back to the bottom-to-top value, so it yields 0; any other stored
        // string yields 1.
        boolean oriBottomTop = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_stitch_orientation_key),
                        context.getString(R.string.pref_stitch_orientation_bottom_top_value)
                ).equals(context.getString(R.string.pref_stitch_orientation_bottom_top_value));
        return oriBottomTop ? 0 : 1;
    }

    public static boolean isHelpShown(Context context) {
        // setHelpShown can only set this to true; no method here resets it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_help_shown", false);
    }

    public static void setHelpShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_help_shown", true).commit();
    }

    public static boolean isKeepAfterEdit(Context context) {
        // Defaults to true when the setting has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_keep_after_edit_key), true);
    }

    public static int getDrawColor(Context context) {
        // Stored as an ARGB int, with black as the default.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("DEFAULT_DRAW_COLOR", Color.BLACK);
    }

    public static void setDrawColor(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("DEFAULT_DRAW_COLOR", color).commit();
    }

    public static boolean isFirstTimeEdit(Context context) {
        // Both first-time flags default to true, and their setters can store either value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FIRST_TIME_EDIT", true);
    }

    public static void setFirstTimeEdit(Context context, boolean init) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FIRST_TIME_EDIT", init).commit();
    }

    public static boolean isFirstTimeManually(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FIRST_TIME_MANUALLY", true);
    }

    public static void setFirstTimeManually(Context context, boolean yes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FIRST_TIME_MANUALLY", yes).commit();
    }

}
