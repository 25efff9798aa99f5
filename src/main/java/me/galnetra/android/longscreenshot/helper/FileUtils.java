/*
 * File helpers for saved and temporary images. Saved images go into the PrefUtils save directory
 * under a timestamped name. Temporary files go into a tmp_images folder inside the image-selector
 * library's cache directory, named from a prefix, the millisecond time and a random number. The
 * delete helpers clear a directory's contents or remove one image and refresh the media scanner.
 */
package me.galnetra.android.longscreenshot.helper;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class FileUtils {
    private static Random random = new Random();

    /**
     * Works depth first, so each subdirectory is emptied before its own delete call; the file
     * passed in is left in place.
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            for (File child : file.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                }
                child.delete();
            }
        }
    }

    public static boolean deleteImage(Context context, String path) {
        boolean result = false;
        File file = new File(path);
        // Only an existing regular file is removed; directories, missing paths and failed deletes
        // return false, and the media scan runs only on success.
        if (file.exists() && !file.isDirectory()) {
            boolean delete = file.delete();
            if (delete) {
                //update the media database
                MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
                result = true;
            }
        }

        return result;
    }

    public static String createImagePath(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.setTimeZone(TimeZone.getDefault());
        // Second-resolution timestamp, for example 20240101-093015; a second save in the same
        // second gets a number, as in 20240101-093015-1, so that it keeps the first one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        String timStamp = sdf.format(calendar.getTime());
        String name = PrefUtils.getSavePath(context) + File.separator + "Stitchcraft_" + timStamp;
        String path = name + ".png";
        for (int i = 1; new File(path).exists(); i++) {
            path = name + "-" + i + ".png";
        }
        return path;
    }

    public static File getStorageDir(Context context, boolean prepareDirs) {
        return me.nereo.multi_image_selector.utils.FileUtils.getCacheDirectory(context, prepareDirs);
    }

    public static File getTempDir(Context context) {
        // Passing true asks the library to prepare its directories; tmp_images itself is created
        // later, by createUniquePath.
        File storageDir = getStorageDir(context, true);
        File tmpDir = new File(storageDir.getAbsolutePath() + File.separator + "tmp_images");
        return tmpDir;
    }

    public static String getTempFilePath(Context context, String namePrefix) {
        File tmpDir = getTempDir(context);
        return createUniquePath(tmpDir, namePrefix);
    }

    public static String getTempPath(Context context) {
        File tmpDir = getTempDir(context);
        return createTempPath(tmpDir);
    }

    public static String createUniquePath(File tmpDir, String namePrefix) {
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        long timeStamp = new Date().getTime();

        // The parts run together with no separator: prefix "tmp_", time 1000 and random 42 give
        // "tmp_100042.png". Uniqueness within one millisecond rests on the random part, since no
        // existing-file check is made.
        String pathName = namePrefix + timeStamp + random.nextInt(10000000) + ".png";
        return tmpDir.getAbsolutePath() + File.separator + pathName;
    }

    public static String createTempPath(File tmpDir) {
        return createUniquePath(tmpDir, "tmp_");
    }

}
