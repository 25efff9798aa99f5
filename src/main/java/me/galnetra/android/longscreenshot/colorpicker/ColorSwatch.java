package me.galnetra.android.longscreenshot.colorpicker;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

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
        setBackgroundColor(color);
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
