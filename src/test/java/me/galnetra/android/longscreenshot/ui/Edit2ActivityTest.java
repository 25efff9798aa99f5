/*
 * Drives the second editor end to end. setUp writes a 120×400 picture named shot.png into the save
 * folder, and open starts the editor with its path and waits for the loading view to go. The tests
 * then draw on it with Gestures, pick a tool from the type popup or a colour from the picker, and
 * save or leave through back. Saving goes through the confirm dialog that back opens: its positive
 * button writes the edit and finishes with RESULT_OK and the written path under "path". Where the
 * copy lands depends on the keep-after-edit preference, and dismissing the first-time overlay
 * lasts beyond the activity.
 */
package me.galnetra.android.longscreenshot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;
import me.galnetra.android.longscreenshot.helper.ColorUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.longscreenshot.ui.edit.LargeEditImageView;
import me.galnetra.android.stitchcraft.free.R;

public class Edit2ActivityTest extends HostTest {
    private Application app;
    /**
     * Path of the picture setUp writes; each test edits this file.
     */
    private String path;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        path = Images.write(Images.page(120, 400, 51), new File(PrefUtils.getSavePath(app), "shot.png"));
    }

    private static void idle() {
        // Advances the main looper by 100 ms of fake time, so posted work such as a dialog
        // fragment's show gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the editor as the viewer does and waits until the picture has loaded. */
    private Edit2Activity open() throws Exception {
        Intent intent = new Intent(app, Edit2Activity.class).putExtra("EXTRA_PATHS", path);
        Edit2Activity activity = Robolectric.buildActivity(Edit2Activity.class, intent).setup().visible().get();
        // waitFor comes from HostTest; the assert after it fails the test if loading never ended.
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        return activity;
    }


    /**
     * row is the id of an entry in the tool popup, for example R.id.color or R.id.arrow. The popup
     * is the latest one the shadow application saw after the selector was clicked.
     */
    private static void chooseType(Edit2Activity activity, int row) {
        activity.findViewById(R.id.type_selector).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(row).performClick();
    }

    /**
     * Needs something drawn first: with nothing drawn, back closes without a dialog (see the undo
     * test), so there would be no dialog to confirm.
     */
    private static void saveOnBack(Edit2Activity activity) throws Exception {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void colourBoxIsDrawnAndSavedBesideTheOriginal() throws Exception {
        Edit2Activity activity = open();
        chooseType(activity, R.id.color);
        LargeEditImageView view = (LargeEditImageView) activity.findViewById(R.id.edit_image);
        // The drag goes from (10, 20) through the midpoint to (60, 90) in view pixels.
        Gestures.drag(view, 10, 20, 60, 90);

        assertEquals(1, view.getEditDrawActionList().size());
        LargeEditImageView.DrawAction action = view.getEditDrawActionList().get(0);
        assertEquals(LargeEditImageView.DrawAction.DRAW_TYPE_FILL, action.type);
        // Start and end match the drag's points exactly, so for this picture the action's
        // coordinates equal the touch coordinates.
        assertEquals(10f, action.startX, 0);
        assertEquals(20f, action.startY, 0);
        assertEquals(60f, action.endX, 0);
        assertEquals(90f, action.endY, 0);
        assertEquals(PrefUtils.getDrawColor(app), action.color);

        saveOnBack(activity);
        String saved = shadowOf(activity).getResultIntent().getStringExtra("path");
        // The edited copy lands in the original's folder as shot-<number>.png, with the original's
        // 120×400 size, and the original stays in place.
        assertEquals(new File(path).getParent(), new File(saved).getParent());
        assertTrue(saved, new File(saved).getName().matches("shot-\\d+\\.png"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, bounds);
        assertEquals(120, bounds.outWidth);
        assertEquals(400, bounds.outHeight);
        assertTrue(new File(path).exists());
    }

    @Test
    public void aTapLeavesNoMark() throws Exception {
        LargeEditImageView view = (LargeEditImageView) open().findViewById(R.id.edit_image);
        // Robolectric's canvas records draw calls as description text rather than pixels, so
        // comparing the two descriptions shows whether the tap added any drawing.
        Canvas unmarked = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(unmarked);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 40, 50, 0));

        Canvas tapped = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(tapped);
        assertEquals(shadowOf(unmarked).getDescription(), shadowOf(tapped).getDescription());
    }

    @Test
    public void aSaveThatCantBeWrittenSaysSoAndKeepsTheEditorOpen() throws Exception {
        Edit2Activity activity = open();
        Gestures.drag(activity.findViewById(R.id.edit_image), 10, 20, 60, 90);
        // mStartTime is read by reflection because the copy's name is the original's name with "-"
        // and that value inserted before ".png". Making a folder at that name makes the write
        // fail.
        Field startTime = Edit2Activity.class.getDeclaredField("mStartTime");
        startTime.setAccessible(true);
        // A folder stands where the edited copy would be written.
        assertTrue(new File(path.replace(".png", "-" + startTime.getLong(activity) + ".png")).mkdir());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The error toast names the original path, the saving overlay is hidden again and the
        // activity keeps running, so the edit is not lost.
        assertEquals(app.getString(R.string.save_result_error, path), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.saving_overlay).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutKeepAfterEditTheOriginalIsOverwritten() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_keep_after_edit_key), false).commit();
        // With keep-after-edit off, the save writes over the original. The result path is the
        // original's, its length changes, and the folder still holds only one file.
        long before = new File(path).length();
        Edit2Activity activity = open();
        Gestures.drag(activity.findViewById(R.id.edit_image), 10, 20, 60, 90);

        saveOnBack(activity);
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertTrue(before != new File(path).length());
        assertEquals(1, new File(path).getParentFile().list().length);
    }

    @Test
    public void pickedColourIsStoredAndDrawnWith() throws Exception {
        Edit2Activity activity = open();
        chooseType(activity, R.id.arrow);
        activity.findViewById(R.id.choose_color).performClick();
        idle();
        // The colour picker is shown as a dialog fragment tagged "cal"; the idle call before this
        // lets its show run.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("cal");
        // The third default colour, index 2, is picked by tapping the swatch whose background has
        // that colour. clickSwatch returns false if no such swatch is found.
        int picked = ColorUtils.getDefaultColors(app)[2];
        assertTrue(Gestures.clickSwatch(picker.getDialog().getWindow().getDecorView(), picked));
        idle();

        // The pick is stored in preferences, and the next arrow drawn uses it.
        assertEquals(picked, PrefUtils.getDrawColor(app));
        LargeEditImageView view = (LargeEditImageView) activity.findViewById(R.id.edit_image);
        Gestures.drag(view, 10, 20, 60, 90);
        assertEquals(picked, view.getEditDrawActionList().get(0).color);
        assertEquals(LargeEditImageView.DrawAction.DRAW_TYPE_ARROW, view.getEditDrawActionList().get(0).type);
    }


    @Test
    public void undoWithNothingDrawnSaysSoAndBackClosesWithoutAsking() throws Exception {
        Edit2Activity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        // Undo with an empty action list only shows the cannot_undo toast.
        assertEquals(app.getString(R.string.cannot_undo), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        // With nothing drawn, back finishes at once and no confirm dialog is created.
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstTimeOverlayGoesAwayForGood() throws Exception {
        Edit2Activity first = open();
        View overlay = first.findViewById(R.id.first_time_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // A second editor opened in the same test starts with the overlay hidden, so the dismissal
        // is stored beyond the first activity.
        assertEquals(View.GONE, open().findViewById(R.id.first_time_overlay).getVisibility());
    }
}
