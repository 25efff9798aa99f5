/*
 * Binds a VHItem's mImageView to the view with id image inside the item view, and nulls the field
 * on unbind.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.view.View;

import butterknife.ButterKnife;

public class LargePreviewLayout$VHItem$$ViewBinder<T extends me.galnetra.android.longscreenshot.scroll.LargePreviewLayout.VHItem> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the item has no such view; castView
    // then gives it the field's type.
    view = finder.findRequiredView(source, me.galnetra.android.stitchcraft.free.R.id.image, "field 'mImageView'");
    target.mImageView = finder.castView(view, me.galnetra.android.stitchcraft.free.R.id.image, "field 'mImageView'");
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
  }
}
