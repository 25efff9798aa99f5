package me.galnetra.android.longscreenshot.algorithm;

import me.galnetra.android.longscreenshot.App;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;

public class Offsets {

	/**
	 * Heights split off the top of the first image and the bottom of the last image.
	 */

	public static int getTopOffset() {
		// Uses the status bar height of the current device.
		return DisplayUtils.getStatusBarHeight(App.instance);
	}

	public static int getBottomOffset() {
		// Uses the navigation bar height of the current device.
		return DisplayUtils.getNavigationBarHeight(App.instance);
	}
}
