/*
 * Holder for a list of image paths and a success flag; the one-argument constructor sets success
 * to true.
 */
package me.galnetra.android.longscreenshot.entity;

import java.util.ArrayList;

public class StitchMessage {
    public ArrayList<String> mPaths;
    public boolean mSuccess;

    public StitchMessage(ArrayList<String> mPaths) {
        this(mPaths, true);
    }

    public StitchMessage(ArrayList<String> mPaths, boolean success) {
        this.mPaths = mPaths;
        mSuccess = success;
    }
}
