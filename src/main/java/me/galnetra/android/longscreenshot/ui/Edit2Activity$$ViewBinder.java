/*
 * Connects Edit2Activity's annotated fields to views found by id in the inflated layout, and wires
 * the colour swatch's click to showColorChooser. bind runs during ButterKnife.bind(this) in
 * onCreate, so onCreate can use the fields right after that call. unbind clears the same fields.
 * The type popup's option rows are not covered here.
 */
package me.galnetra.android.longscreenshot.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import me.galnetra.android.longscreenshot.ui.edit.LargeEditImageView;
import me.galnetra.android.stitchcraft.free.R;

public class Edit2Activity$$ViewBinder<T extends Edit2Activity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when the layout lacks the id, and castView
    // converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.edit_image, "field 'mEditImageView'");
    target.mEditImageView = finder.castView(view, R.id.edit_image, "field 'mEditImageView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.type_selector, "field 'mTypeSelector'");
    target.mTypeSelector = finder.castView(view, R.id.type_selector, "field 'mTypeSelector'");
    view = finder.findRequiredView(source, R.id.choose_color, "field 'mChooseColor' and method 'showColorChooser'");
    target.mChooseColor = view;
    // The debouncing listener ignores extra clicks in quick succession, so one tap opens one
    // colour dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showColorChooser();
      }
    });
    view = finder.findRequiredView(source, R.id.choose_color_wrap, "field 'mChooseColorWrap'");
    target.mChooseColorWrap = view;
    view = finder.findRequiredView(source, R.id.saving_overlay, "field 'mSaving'");
    target.mSaving = view;
    view = finder.findRequiredView(source, R.id.first_time_overlay, "field 'mFirstTimeOverlay'");
    target.mFirstTimeOverlay = view;
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = finder.castView(view, R.id.loading, "field 'mLoading'");
  }

  /**
   * Clears only the fields that bind set; the popup rows and other state are left as they are.
   */
  @Override public void unbind(T target) {
    target.mEditImageView = null;
    target.mToolbar = null;
    target.mTypeSelector = null;
    target.mChooseColor = null;
    target.mChooseColorWrap = null;
    target.mSaving = null;
    target.mFirstTimeOverlay = null;
    target.mLoading = null;
  }
}
