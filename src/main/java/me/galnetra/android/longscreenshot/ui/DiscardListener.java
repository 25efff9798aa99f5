package me.galnetra.android.longscreenshot.ui;

import android.content.DialogInterface;

/**
 * "No" of EditActivity's save dialog: closes the editor without saving.
 */
public class DiscardListener implements DialogInterface.OnClickListener {
    private final EditActivity activity;

    public DiscardListener(EditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
