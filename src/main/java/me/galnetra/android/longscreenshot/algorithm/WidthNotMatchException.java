/*
 * Unchecked exception the stitch service reports as a picture width mismatch.
 */
package me.galnetra.android.longscreenshot.algorithm;

public class WidthNotMatchException extends IllegalStateException {
}
