/*
 * Lets a row react when a drag or swipe starts and ends.
 */
package me.galnetra.android.longscreenshot.ui.a;

public interface ItemTouchViewHolder {

  void onItemSelected();


  void onItemClear();
}
