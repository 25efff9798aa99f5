/*
 * Binds PreviewFloatingWindow's mLinearLayout and mScrollView to the views with ids linearLayout
 * and scrollView, and nulls both fields on unbind.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.view.View;

import butterknife.ButterKnife;

public class PreviewFloatingWindow$$ViewBinder<T extends me.galnetra.android.longscreenshot.scroll.PreviewFloatingWindow> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required: a missing view fails the bind with the quoted field description
    // instead of leaving the field null.
    view = finder.findRequiredView(source, me.galnetra.android.stitchcraft.free.R.id.linearLayout, "field 'mLinearLayout'");
    target.mLinearLayout = finder.castView(view, me.galnetra.android.stitchcraft.free.R.id.linearLayout, "field 'mLinearLayout'");
    view = finder.findRequiredView(source, me.galnetra.android.stitchcraft.free.R.id.scrollView, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, me.galnetra.android.stitchcraft.free.R.id.scrollView, "field 'mScrollView'");
  }

  @Override public void unbind(T target) {
    target.mLinearLayout = null;
    target.mScrollView = null;
  }
}
