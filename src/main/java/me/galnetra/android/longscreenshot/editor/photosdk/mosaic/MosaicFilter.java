package me.galnetra.android.longscreenshot.editor.photosdk.mosaic;

import android.graphics.Bitmap;

/**
 * Splits the bitmap into square blocks and paints each block in its mean colour.
 */
public class MosaicFilter {
    private static final int BLOCK_SIZE = 10;

    public static Bitmap mosaic(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int top = 0; top < h; top += BLOCK_SIZE) {
            for (int left = 0; left < w; left += BLOCK_SIZE) {
                int bottom = Math.min(top + BLOCK_SIZE, h);
                int right = Math.min(left + BLOCK_SIZE, w);
                long a = 0, r = 0, g = 0, b = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        int c = pixels[y * w + x];
                        a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    }
                }
                int n = (bottom - top) * (right - left);
                int mean = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        pixels[y * w + x] = mean;
                    }
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }
}
