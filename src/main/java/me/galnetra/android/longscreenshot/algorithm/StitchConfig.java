/*
 * Holds one stitching mode value, 0 unless set.
 */
package me.galnetra.android.longscreenshot.algorithm;

public class StitchConfig {
	public int mode = 0;
}
