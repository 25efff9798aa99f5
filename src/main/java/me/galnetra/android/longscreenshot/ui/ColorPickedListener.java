package me.galnetra.android.longscreenshot.ui;

import me.galnetra.android.longscreenshot.colorpicker.ColorSwatch;
import me.galnetra.android.longscreenshot.helper.PrefUtils;

/**
 * A colour picked in EditActivity becomes its drawing colour, and is stored for next time.
 */
public class ColorPickedListener implements ColorSwatch.OnColorSelectedListener {
    private final EditActivity activity;

    public ColorPickedListener(EditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorSelected(int color) {
        activity.selectedColor = color;
        activity.mDrawImageView.setColor(color);
        PrefUtils.setDrawColor(activity, color);
    }
}
