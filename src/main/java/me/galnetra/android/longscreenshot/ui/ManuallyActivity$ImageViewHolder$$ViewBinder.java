/*
 * Binds and clears ImageViewHolder's single image view, found by id in the row layout that the
 * holder's constructor binds.
 */
package me.galnetra.android.longscreenshot.ui;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import me.galnetra.android.stitchcraft.free.R;

public class ManuallyActivity$ImageViewHolder$$ViewBinder<T extends ManuallyActivity.ImageViewHolder>
    implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A row layout without this id fails here rather than when the image is loaded.
    view = finder.findRequiredView(source, R.id.image, "field 'mImageView'");
    target.mImageView = finder.<ImageView>castView(view, R.id.image, "field 'mImageView'");
  }

  @Override
  public void unbind(T target) {
    target.mImageView = null;
  }
}
