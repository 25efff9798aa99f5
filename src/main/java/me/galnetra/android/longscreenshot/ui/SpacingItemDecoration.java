/*
 * Adds vertical space above the first list item and below the last, taking the spacing in dp and
 * converting it to pixels for the device.
 */
package me.galnetra.android.longscreenshot.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        int pos = parent.getLayoutManager().getPosition(view);
        // densityDpi / 160 times spacing; for example, 8 dp at 480 dpi gives 24 px.
        int space = (int) (parent.getContext().getResources()
                .getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * spacing);
        // With a single item, position 0 is also the last one but only gets top space.
        if (pos == 0) {
            outRect.top = space;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = space;
        }
    }
}
