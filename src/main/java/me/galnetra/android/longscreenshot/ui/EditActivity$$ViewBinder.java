/*
 * Binds the toolbar, the drawing image view and the saving overlay from the source to the matching
 * EditActivity fields by id. The two typed fields are cast to their declared types, and the
 * overlay is kept as a plain View. unbind clears all three fields so the target holds no view
 * references afterwards.
 */
package me.galnetra.android.longscreenshot.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import me.galnetra.android.stitchcraft.free.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class EditActivity$$ViewBinder<T extends EditActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.sampling_image, "field 'mDrawImageView'");
    target.mDrawImageView = finder.castView(view, R.id.sampling_image, "field 'mDrawImageView'");
    view = finder.findRequiredView(source, R.id.saving_overlay, "field 'mSaving'");
    target.mSaving = view;
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mDrawImageView = null;
    target.mSaving = null;
  }
}
