/*
 * Value holding one pair match: start and offset in full-size pixels, and max, which StitchTask
 * sets to 1.
 */
package me.galnetra.android.longscreenshot.algorithm;

/**
 * Overlap pixels between two images
 */
public class Overlap {
	public int start;
	public int max;
	public int offset;
	public Overlap(int max, int start, int offset) {
		this.max = max;
		this.start = start;
		this.offset = offset;
	}
	@Override
	public boolean equals(Object object) {
		// Equal only to another Overlap whose three fields all match.
		if (object instanceof Overlap) {
			Overlap other = (Overlap) object;
			return other.max == this.max && other.start == this.start && other.offset == this.offset;
		}
		return false;
	}

	@Override
	public String toString() {
		return "mMax:" + max + ", mStart" + start + ", mOffset:" + offset;
	}
}
