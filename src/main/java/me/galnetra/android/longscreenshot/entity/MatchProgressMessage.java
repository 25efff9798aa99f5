/*
 * Holder pairing a count of processed items with the total count, for reporting progress.
 */
package me.galnetra.android.longscreenshot.entity;

public class MatchProgressMessage {
    public int mProcessed;
    public int mTotal;

    public MatchProgressMessage(int processed, int total) {
        mTotal = total;
        mProcessed = processed;
    }
}
