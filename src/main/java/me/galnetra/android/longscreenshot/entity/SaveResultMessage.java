/*
 * Save outcome with success flag and file path; CaptureService posts one when a save fails.
 */
package me.galnetra.android.longscreenshot.entity;

public class SaveResultMessage {
    public boolean mSuccess;

    public String mPath;

    public SaveResultMessage(boolean success, String path) {
        mSuccess = success;
        mPath = path;
    }
}
