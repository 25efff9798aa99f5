package me.galnetra.android.longscreenshot.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.List;

public class ImageStitcher {
    /**
     * The bitmaps top to bottom in one, as wide as the widest.
     */
    public static Bitmap stitch(List<Bitmap> bitmaps) {
        int width = 0;
        int height = 0;
        for (Bitmap bitmap : bitmaps) {
            width = Math.max(width, bitmap.getWidth());
            height += bitmap.getHeight();
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int top = 0;
        for (Bitmap bitmap : bitmaps) {
            canvas.drawBitmap(bitmap, 0, top, null);
            top += bitmap.getHeight();
        }
        return result;
    }
}
