/*
 * The same bottom-center floating control with an undo icon; its x offset of -64 dp mirrors
 * ResultControlLayout to the left of center, 48 dp above the bottom.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

public class StitchControlLayout extends CloseButtonLayout {
    public StitchControlLayout(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        super.initView(context, attrs, defStyleAttr);
        icon.setImageResource(R.drawable.ic_undo_white_24dp);
    }

    @Override
    protected int getFloatY() {
        return (int) DisplayUtils.dpToPx(48);
    }

    @Override
    protected int getFloatX() {
        // A negative x moves the window left of center under CENTER gravity; for example, -64 dp
        // gives -168 px at a density of 2.625.
        return (int) DisplayUtils.dpToPx(-64);
    }

    @Override
    protected int getFloatGravity() {
        return Gravity.CENTER | Gravity.BOTTOM;
    }
}
