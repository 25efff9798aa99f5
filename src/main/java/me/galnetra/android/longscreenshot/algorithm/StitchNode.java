/*
 * Links one image to its neighbours and derives the band of it left once overlaps are removed.
 */
package me.galnetra.android.longscreenshot.algorithm;

public class StitchNode {
	public StitchNode prev;
	public StitchNode next;

	public String path;

	public Overlap prevOverlap;
	public Overlap nextOverlap;

	public boolean cropped;
	public String croppedPath;

	public StitchNode(String path) {
		this.path = path;
	}

	/**
	 * Get cropped result of current node's overlap area.
	 */
	public static String cropImage(StitchNode node, String output) {
		String result = null;
		if (node.path == null) {
			return result;
		}
		// Without overlaps the original path is returned and output is not written; otherwise,
		// e.g. prev offset 300, next offset 1500 and start 200 crop rows from 300 for 1400.
		if (node.prevOverlap != null || node.nextOverlap != null) {
			int start = 0;
			int length = 0;
			if (node.prevOverlap != null) {
				start = node.prevOverlap.offset;
			}
			if (node.nextOverlap != null) {
				length = (node.nextOverlap.offset + node.nextOverlap.start) - start;
			}
			JNI.crop(node.path, start, length, output);
			result = output;
		} else {
			result = node.path;
		}
		return result;
	}
}
