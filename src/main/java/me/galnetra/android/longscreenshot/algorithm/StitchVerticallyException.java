/*
 * Checked exception with the fixed message "Save failed" that keeps a path.
 */
package me.galnetra.android.longscreenshot.algorithm;

public class StitchVerticallyException extends Exception {
	String path;

	public StitchVerticallyException(String path) {
		super("Save failed");
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
