/*
 * Floating round button with a white add icon, shown as a 48dp overlay that is centred
 * horizontally and raised 48dp from the bottom of the screen. The FloatingFrameLayout constructor
 * reads the size, position and gravity getters and then calls initView, so these overrides fix the
 * overlay's look and placement before it is shown. CaptureService starts a capture on each click.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

public class CaptureButtonLayout extends FloatingFrameLayout {

    private ImageView icon;

    public CaptureButtonLayout(Context context) {
        this(context, null);
    }

    public CaptureButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView(Context c, AttributeSet attrs, int defStyle) {
        setBackgroundResource(R.drawable.capture_button_bg);
        int padding = getResources().getDimensionPixelSize(R.dimen.capture_button_padding);
        setPadding(padding, padding, padding, padding);

        icon = new ImageView(c, attrs, defStyle);
        // The icon fills the area inside the padding.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        icon.setLayoutParams(params);
        icon.setImageResource(R.drawable.ic_add_white_24dp);
        addView(icon);
    }


    @Override
    protected int getFloatWidth() {
        return (int) DisplayUtils.dpToPx(48);
    }

    @Override
    protected int getFloatHeight() {
        return (int) DisplayUtils.dpToPx(48);
    }

    @Override
    protected int getFloatY() {
        // With BOTTOM gravity, y is the distance from the bottom edge of the screen.
        return (int) DisplayUtils.dpToPx(48);
    }

    @Override
    protected int getFloatX() {
        // With CENTER_HORIZONTAL gravity, x is an offset from the centre, so 0 keeps the button
        // centred.
        return 0;
    }

    @Override
    protected int getFloatGravity() {
        return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }
}
