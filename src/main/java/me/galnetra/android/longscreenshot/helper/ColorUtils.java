/*
 * Turns the color-value string array resource into ints with Color.parseColor. It returns null,
 * not an empty array, when the resource has no entries, and an unparseable entry makes parseColor
 * throw.
 */
package me.galnetra.android.longscreenshot.helper;

import android.content.Context;
import android.graphics.Color;

import me.galnetra.android.stitchcraft.free.R;

public class ColorUtils {
    public static int[] getDefaultColors(Context context) {
        int[] colorChoices = null;
        String[] colors = context.getResources().getStringArray(R.array.default_color_choice_values);
        if (colors != null && colors.length > 0) {
            colorChoices = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                int color = Color.parseColor(colors[i]);
                colorChoices[i] = color;
            }
        }
        return colorChoices;
    }
}
