/*
 * Floating 32dp close button that reuses the capture button's background with a close icon, placed
 * near the top-left corner just below the status bar. The superclass constructor applies the size,
 * position and gravity from these getters and then calls initView to build the icon.
 * CaptureService ends the whole capture session when it is clicked.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

public class CloseButtonLayout extends FloatingFrameLayout {
    protected ImageView icon;

    public CloseButtonLayout(Context context) {
        this(context, null);
    }

    public CloseButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloseButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void initView(Context c, AttributeSet attrs, int defStyle) {
        setBackgroundResource(R.drawable.capture_button_bg);
        int padding = getResources().getDimensionPixelSize(R.dimen.capture_button_padding);
        setPadding(padding, padding, padding, padding);
        icon = new ImageView(c, attrs, defStyle);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        icon.setLayoutParams(params);
        icon.setImageResource(R.drawable.ic_close_white_24dp);
        addView(icon);
    }

    /**
     * Swaps the icon; valid only after construction, since icon is created in initView.
     */
    public void setImageResource(int resId) {
        icon.setImageResource(resId);
    }

    @Override
    protected int getFloatWidth() {
        return (int) DisplayUtils.dpToPx(32);
    }

    @Override
    protected int getFloatHeight() {
        return (int) DisplayUtils.dpToPx(32);
    }

    @Override
    protected int getFloatX() {
        // With LEFT gravity, x is the distance from the left edge.
        return (int) DisplayUtils.dpToPx(32);
    }

    @Override
    protected int getFloatY() {
        // Adds the status bar height because FLAG_LAYOUT_IN_SCREEN lets the window reach the top
        // edge. For example, a 24 px status bar and 32 px of margin give 56.
        return (int) DisplayUtils.dpToPx(32) + DisplayUtils.getStatusBarHeight(getContext());
    }

    @Override
    protected int getFloatGravity() {
        return Gravity.LEFT | Gravity.TOP;
    }
}
