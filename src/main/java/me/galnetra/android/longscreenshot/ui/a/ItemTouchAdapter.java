/*
 * Receives drag moves and swipe dismissals as adapter positions.
 */
package me.galnetra.android.longscreenshot.ui.a;

public interface ItemTouchAdapter {

  boolean onItemMove(int fromPosition, int toPosition);

  void onItemDismiss(int position);
}
