package me.galnetra.android.longscreenshot.editor.photosdk.blur;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the pixels within radius of it, row by row and then
 * column by column, run twice so that edges fade smoothly.
 */
public class BlurFilter {

    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && source.isMutable() && source.getConfig() == Bitmap.Config.ARGB_8888
                ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] line = new int[Math.max(w, h)];
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < h; y++) {
                blurLine(pixels, y * w, 1, w, radius, line);
            }
            for (int x = 0; x < w; x++) {
                blurLine(pixels, x, w, h, radius, line);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs length pixels starting at start, step apart, with a running sum per channel; the window
     * is cut at the ends.
     */
    private static void blurLine(int[] pixels, int start, int step, int length, int radius, int[] line) {
        for (int i = 0; i < length; i++) {
            line[i] = pixels[start + i * step];
        }
        long a = 0, r = 0, g = 0, b = 0;
        int count = 0;
        for (int i = 0; i < Math.min(radius, length); i++) {
            int c = line[i];
            a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            count++;
        }
        for (int i = 0; i < length; i++) {
            int in = i + radius;
            if (in < length) {
                int c = line[in];
                a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                count++;
            }
            int out = i - radius - 1;
            if (out >= 0) {
                int c = line[out];
                a -= c >>> 24; r -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
                count--;
            }
            pixels[start + i * step] = (int) (a / count) << 24 | (int) (r / count) << 16
                    | (int) (g / count) << 8 | (int) (b / count);
        }
    }
}
