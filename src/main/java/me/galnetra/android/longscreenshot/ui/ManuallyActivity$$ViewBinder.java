/*
 * Fills ManuallyActivity's four view fields from its layout by resource id, and clears them again
 * on unbind. Each lookup is required, so a layout missing one of these ids fails during binding.
 * The description string is used to name the field in that error.
 */
package me.galnetra.android.longscreenshot.ui;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import me.galnetra.android.stitchcraft.free.R;

public class ManuallyActivity$$ViewBinder<T extends ManuallyActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each view is first located by id and then cast to the field's type; the same description
    // labels both steps.
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.<RecyclerView>castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.<Toolbar>castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.coordinator_layout, "field 'mCoordinatorLayout'");
    target.mCoordinatorLayout = finder.<CoordinatorLayout>castView(view, R.id.coordinator_layout, "field 'mCoordinatorLayout'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mFrameLayout'");
    target.mFrameLayout = finder.<FrameLayout>castView(view, R.id.loading, "field 'mFrameLayout'");
  }

  @Override
  public void unbind(T target) {
    // Unbinding drops the references so the activity no longer points at its views.
    target.mRecyclerView = null;
    target.mToolbar = null;
    target.mCoordinatorLayout = null;
    target.mFrameLayout = null;
  }
}
