/*
 * Binds LargePreviewLayout's mRecyclerView to the view with id recycler_view found in the given
 * source, and clears the field again on unbind.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.view.View;

import butterknife.ButterKnife;

public class LargePreviewLayout$$ViewBinder<T extends me.galnetra.android.longscreenshot.scroll.LargePreviewLayout> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing view fails the bind with the quoted field description instead of leaving the field
    // null.
    view = finder.findRequiredView(source, me.galnetra.android.stitchcraft.free.R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, me.galnetra.android.stitchcraft.free.R.id.recycler_view, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
