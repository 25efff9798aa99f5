/*
 * Replacement for the storage-folder helper of the multi-image-selector library, which no registry
 * serves: the app's cache folder, on external storage when asked for and mounted. The class name is
 * the one the app's code uses.
 */
package me.nereo.multi_image_selector.c;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class a_2 {
    public static File a(Context context, boolean preferExternal) {
        File dir = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
