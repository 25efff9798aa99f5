package me.galnetra.android.longscreenshot.ui;

import android.content.DialogInterface;

/**
 * "Yes" of EditActivity's save dialog: saves the drawn rectangles behind the saving overlay.
 */
public class SaveConfirmListener implements DialogInterface.OnClickListener {
    private final EditActivity activity;

    public SaveConfirmListener(EditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showSavingOverlay();
        activity.new SaveImageTask(activity).execute(activity.mDrawImageView.getDrawRects());
    }
}
