/*
 * A close-button-style floating control that shows a check icon, anchored at the bottom center and
 * shifted 64 dp right of center and 48 dp up from the bottom.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

public class ResultControlLayout extends CloseButtonLayout {

    public ResultControlLayout(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        super.initView(context, attrs, defStyleAttr);
        setImageResource(R.drawable.ic_check_white_24dp);
    }

    @Override
    protected int getFloatY() {
        // The cast truncates the dpToPx result; for example, 48 dp at a density of 2.625 gives 126
        // px.
        return (int) DisplayUtils.dpToPx(48);
    }

    @Override
    protected int getFloatX() {
        return (int) DisplayUtils.dpToPx(64);
    }

    @Override
    protected int getFloatGravity() {
        return Gravity.CENTER | Gravity.BOTTOM;
    }
}
