/*
 * Java entry points to the native image routines, loaded from the "native" library when the class
 * is first used.
 */
package me.galnetra.android.longscreenshot.algorithm;

import java.nio.ByteBuffer;

public class JNI {
    static {
        System.loadLibrary("native");
    }

    public static native String stitch(String path1, String path2, float scale);

    public static native int crop(String input, int fromTop, int length, String output);

    public static native int joinVertically(String[] inputs, int[] offsets, String dest);

    public static int joinImages(String[] inputs, String dest) {
        // Null offsets are what joinPaths relies on to stack images.
        return joinVertically(inputs, null, dest);
    }

    public static native int save(ByteBuffer buffer, int rowPixels, int width, int height,
                                  String output);
}
