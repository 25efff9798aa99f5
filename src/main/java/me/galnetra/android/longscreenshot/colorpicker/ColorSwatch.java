package me.galnetra.android.longscreenshot.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

/**
 * One colour of the picker; the selected one carries a check mark. A tap hands its colour on.
 */
public class ColorSwatch extends ImageView implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        // A thin grey edge, so that every colour shows on the dialog, white included.
        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(color);
        swatch.setStroke(Math.max(1, (int) DisplayUtils.dpToPx(1)), Color.GRAY);
        setBackground(swatch);
        if (checked) {
            setImageResource(R.drawable.ic_check_white_24dp);
        }
        setScaleType(ScaleType.CENTER);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
