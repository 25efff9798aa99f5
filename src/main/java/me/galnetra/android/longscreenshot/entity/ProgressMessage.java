/*
 * Progress report holding the processed count, the total count and the path of the item concerned.
 */
package me.galnetra.android.longscreenshot.entity;

public class ProgressMessage {
    public int mProcessed;
    public int mTotal;
    public String mPath;

    public ProgressMessage(int processed, int total, String path) {
        mTotal = total;
        mProcessed = processed;
        mPath = path;
    }
}
