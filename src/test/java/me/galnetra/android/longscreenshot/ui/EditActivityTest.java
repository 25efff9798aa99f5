/*
 * Drives the first editor, which shows the picture through DrawImageView. open starts it with the
 * path from setUp, then draws the view into an off-screen canvas until its tiles report ready. The
 * tests then drag boxes, undo, pan with two fingers, and save or discard through the menu or the
 * dialog that back opens. The view keeps each box as a DrawRect in picture coordinates, which
 * viewToSourceCoord maps from view coordinates, and saving writes a copy as big as the original.
 * One test also checks ImageStitcher, which stacks bitmaps into one.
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
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;
import me.galnetra.android.longscreenshot.algorithm.ImageStitcher;
import me.galnetra.android.longscreenshot.helper.ColorUtils;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

public class EditActivityTest extends HostTest {
    private Application app;
    /**
     * The picture each test opens, one slice high by default; the tall-picture test replaces it
     * before calling open.
     */
    private String path;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One slice: the host's slices of a taller bitmap share its pixel buffer, whose copy then
        // overflows the slice's; ImageStitcher's test covers several slices.
        int height = DisplayUtils.getSliceHeight();
        path = Images.write(Images.page(60, height, 61), new File(PrefUtils.getSavePath(app), "shot.png"));
    }

    private static void idle() {
        // Runs whatever the main looper has due within the next 100 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private EditActivity open() throws Exception {
        Intent intent = new Intent(app, EditActivity.class).putExtra("EXTRA_PATHS", path);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        DrawImageView view = activity.mDrawImageView;
        // The host lays views out but draws nothing; the view loads its tiles when drawn.
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Each check draws the view once more, which lets it load further tiles, then asks whether
        // it is ready. open fails at the assert below if it never becomes ready.
        waitFor(() -> {
            view.draw(screen);
            return view.isReady();
        });
        assertTrue(activity.mDrawImageView.isReady());
        return activity;
    }



    @Test
    public void dragDrawsInImagePixelsAndSaveWritesTheWholeImage() throws Exception {
        EditActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_pick_color);
        idle();
        // Index 3 of the default colours is the one tapped, and the box below must carry it.
        int picked = ColorUtils.getDefaultColors(app)[3];
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("cal");
        assertTrue(Gestures.clickSwatch(picker.getDialog().getWindow().getDecorView(), picked));

        DrawImageView view = activity.mDrawImageView;
        // The drag runs from 20 px left of the view's centre at y 30 to 10 px right of it at y 90.
        Gestures.drag(view, view.getWidth() / 2f - 20, 30, view.getWidth() / 2f + 10, 90);
        assertEquals(1, view.getDrawRects().size());
        DrawImageView.DrawRect rect = view.getDrawRects().get(0);
        // The expected box is built from the same points mapped to picture pixels: its left and
        // right are the mapped x values, and its centre is the mapped mid-height.
        PointF from = view.viewToSourceCoord(view.getWidth() / 2f - 20, 30);
        PointF to = view.viewToSourceCoord(view.getWidth() / 2f + 10, 90);
        assertEquals(from.x, rect.left, 0.01);
        assertEquals(to.x, rect.right, 0.01);
        assertEquals((from.y + to.y) / 2, rect.centerY, 0.01);
        // The height of 60 equals the drag's vertical span, 90 − 30.
        assertEquals(60, rect.height);
        assertEquals(picked, rect.color);

        shadowOf(activity).clickMenuItem(R.id.action_undo);
        // Undo removes the only box, so the box is drawn again to leave a change to save.
        assertTrue(view.getDrawRects().isEmpty());
        Gestures.drag(view, view.getWidth() / 2f - 20, 30, view.getWidth() / 2f + 10, 90);

        shadowOf(activity).clickMenuItem(R.id.action_save_close);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String saved = shadowOf(activity).getResultIntent().getStringExtra("path");
        assertTrue(saved, new File(saved).getName().matches("shot-\\d+\\.png"));
        BitmapFactory.Options original = new BitmapFactory.Options();
        original.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, original);
        BitmapFactory.Options result = new BitmapFactory.Options();
        result.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, result);
        // The saved copy, shot-<number>.png, has the original's width and height.
        assertEquals(original.outWidth, result.outWidth);
        assertEquals(original.outHeight, result.outHeight);
    }

    @Test
    public void aSaveWithNoRoomForItsWorkSaysSoAndKeepsTheEditorOpen() throws Exception {
        EditActivity activity = open();
        Gestures.drag(activity.mDrawImageView, 100, 30, 130, 90);
        // The cache folder, where each slice is copied through a file, can't be used.
        File cache = app.getCacheDir();
        // The cache folder's files are deleted first because File.delete fails on a non-empty
        // folder; then a plain file takes the folder's name.
        for (File file : cache.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(cache.delete() && cache.createNewFile());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The error toast names the original path, the saving overlay is hidden again, and the
        // editor stays open.
        assertEquals(app.getString(R.string.save_result_error, path), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.mSaving.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void twoFingersMoveATallPictureAndOneStillDrawsWhereShown() throws Exception {
        // A picture three slices high leaves room to move it down.
        path = Images.write(Images.page(60, 3 * DisplayUtils.getSliceHeight(), 62),
                new File(PrefUtils.getSavePath(app), "tall.png"));
        DrawImageView view = open().mDrawImageView;
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // top is the picture row at the view's top edge before the pan.
        float top = view.viewToSourceCoord(0, 0).y;

        // Fingers upwards: the first move starts the pan, the next two add up until the view
        // draws, the last follows.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Pointer index 1, shifted into the action's index bits, marks the second finger for
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(Gestures.twoFingers(MotionEvent.ACTION_POINTER_DOWN | second, 100, 300));
        for (int y = 250; y >= 100; y -= 50) {
            view.dispatchTouchEvent(Gestures.twoFingers(MotionEvent.ACTION_MOVE, 100, y));
            if (y != 200) {
                view.draw(screen);
            }
        }
        view.dispatchTouchEvent(Gestures.twoFingers(MotionEvent.ACTION_POINTER_UP | second, 100, 100));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        // The fingers go from y 300 to 100, but the first 50 px only start the pan. The picture
        // therefore moves by the remaining 150 px, from 250 to 100.
        assertEquals(top + 150, view.viewToSourceCoord(0, 0).y, 0.01);
        // Two fingers pan without adding a box.
        assertTrue(view.getDrawRects().isEmpty());

        Gestures.drag(view, 100, 30, 130, 90);
        assertEquals(1, view.getDrawRects().size());
        // A one-finger drag now draws a box. Its centre y of 60, halfway between 30 and 90, maps
        // to top + 150 + 60, so here one view pixel is one picture pixel.
        assertEquals(top + 150 + 60, view.getDrawRects().get(0).centerY, 0.01);
    }

    @Test
    public void stitcherStacksBitmapsAsTallAsTheirSum() {
        Bitmap stitched = ImageStitcher.stitch(Arrays.asList(
                Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888)));
        // Bitmaps 60, 40 and 60 wide give a result 60 wide, and their heights 30 + 50 + 20 give
        // 100.
        assertEquals(60, stitched.getWidth());
        assertEquals(100, stitched.getHeight());
    }

    @Test
    public void backClosesAtOnceWithoutChangesAndDiscardsWhenAskedTo() throws Exception {
        EditActivity untouched = open();
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
        // With nothing drawn, back finishes at once and no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        EditActivity drawn = open();
        Gestures.drag(drawn.mDrawImageView, 100, 30, 130, 90);
        drawn.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(drawn.isFinishing());
        // The save folder still holds only the original, so discarding through the negative button
        // wrote nothing.
        assertEquals(1, new File(path).getParentFile().list().length);
    }
}
