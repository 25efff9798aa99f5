package me.galnetra.android.longscreenshot.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;

/**
 * A dialog of colour swatches in a grid; tapping one reports it and closes the dialog. Size 1
 * gives large swatches, 2 small ones.
 */
public class ColorPickerDialog extends DialogFragment implements ColorSwatch.OnColorSelectedListener {
    private static final String KEY_TITLE = "title";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private ColorSwatch.OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
            int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int selected = args.getInt(KEY_SELECTED);
        int swatchSize = (int) DisplayUtils.dpToPx(args.getInt(KEY_SIZE) == 1 ? 64 : 48);
        int margin = (int) DisplayUtils.dpToPx(4);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(args.getInt(KEY_COLUMNS));
        int[] colors = args.getIntArray(KEY_COLORS);
        if (colors != null) {
            for (int color : colors) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = swatchSize;
                params.height = swatchSize;
                params.setMargins(margin, margin, margin, margin);
                grid.addView(new ColorSwatch(getActivity(), color, color == selected, this), params);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE))
                .setView(grid)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
