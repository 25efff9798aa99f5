/*
 * Robolectric tests for ManuallyActivity, the screen that lists picked screenshots and saves them
 * as one picture, stacked top to bottom, after rows are cropped, swiped away or reordered. setUp
 * writes three generated pages into the cache folder and keeps their paths. start() launches the
 * activity with those paths and lets the main looper run. Each test drives the rows, feeds crop
 * results back, calls save(), and compares the written file with stack(), which builds the
 * expected picture. The tips dialog is dismissed where needed, and tipsShowOnTheFirstStartOnly
 * checks that it appears only once.
 */
package me.galnetra.android.longscreenshot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.longscreenshot.ui.a.ItemTouchAdapter;
import me.galnetra.android.longscreenshot.ui.a.SimpleItemTouchCallback;
import me.galnetra.android.stitchcraft.free.R;

public class ManuallyActivityTest extends HostTest {
    private Application app;
    /**
     * All three pages are 60 wide because stack() takes its width from the first part. Their
     * heights of 80, 50 and 70 give a 200-pixel picture when nothing is cropped.
     */
    private final BufferedImage[] images = {
            Images.page(60, 80, 31), Images.page(60, 50, 32), Images.page(60, 70, 33)};
    private final ArrayList<String> paths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < images.length; i++) {
            // Images.write returns the path it wrote, and the paths are added in order, so
            // paths.get(i) always belongs to images[i].
            paths.add(Images.write(images[i], new File(app.getCacheDir(), "pick" + i + ".png")));
        }
    }

    private ManuallyActivity start() {
        // The intent comes from the activity's own start helper and is taken from the
        // application's shadow, so the activity is built with the same extras the app would send.
        ManuallyActivity.start(app, paths);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ManuallyActivity activity = Robolectric.buildActivity(ManuallyActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private static void idle() {
        // idleFor runs the queued main-looper tasks, including delayed ones that fall due within
        // 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private RecyclerView list(ManuallyActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** Saves, waits for the result and returns it. */
    private String save(ManuallyActivity activity) throws Exception {
        // save() expects exactly one file in the save folder, so that folder must hold nothing
        // before a test saves.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        File dir = new File(PrefUtils.getSavePath(app));
        // The snackbar's action view appears only when saving is done, so waiting for it keeps the
        // folder from being read too early.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals(1, dir.list().length);
        return new File(dir, dir.list()[0]).getPath();
    }

    /**
     * The output height is the sum of the parts' heights. In the crop test this is 80 + 30 + 70 =
     * 180, and each part is drawn at the running top offset.
     */
    private static BufferedImage stack(BufferedImage... parts) {
        int height = 0;
        for (BufferedImage part : parts) {
            height += part.getHeight();
        }
        BufferedImage out = new BufferedImage(parts[0].getWidth(), height, BufferedImage.TYPE_INT_ARGB);
        int top = 0;
        for (BufferedImage part : parts) {
            out.getGraphics().drawImage(part, 0, top, null);
            top += part.getHeight();
        }
        return out;
    }

    private void dismissTips() {
        // This assumes the most recent dialog is the support AlertDialog showing the tips.
        // Clicking its positive button closes it.
        Dialog tips = ShadowDialog.getLatestDialog();
        ((AlertDialog) tips).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void croppedRowsAreSavedAsOnePictureAndViewed() throws Exception {
        ManuallyActivity activity = start();
        dismissTips();
        RecyclerView list = list(activity);
        assertEquals(3, list.getAdapter().getItemCount());

        // Clicking row 1 should open CropImageActivity for a result. The row's own path goes in
        // EXTRA_PATH and the row above it goes in EXTRA_PRE.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(paths.get(1), crop.intent.getStringExtra("EXTRA_PATH"));
        assertEquals(paths.get(0), crop.intent.getStringExtra("EXTRA_PRE"));
        // The crop result keeps rows 10 to 40 of the 50-high middle page. That is why the expected
        // part is getSubimage(0, 10, 60, 30): height 40 - 10 = 30.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_PATH", paths.get(1)).putExtra("EXTRA_TOP", 10).putExtra("EXTRA_BOTTOM", 40));
        idle();

        String result = save(activity);
        assertTrue(Images.same(stack(images[0], images[1].getSubimage(0, 10, 60, 30), images[2]),
                Images.read(result)));

        // The snackbar action should open ViewImageActivity on the saved path and finish this
        // screen.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(result, viewer.getStringExtra("EXTRA_PATH"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipedRowComesBackAtItsPlaceOnUndo() throws Exception {
        ManuallyActivity activity = start();
        RecyclerView list = list(activity);
        // The swipe is sent straight to the touch callback instead of through a touch gesture. It
        // removes row 1 and shows a snackbar whose action restores the row.
        new SimpleItemTouchCallback((ItemTouchAdapter) list.getAdapter())
                .onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());

        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // After undo, the saved file must equal all three uncropped pages in their first order,
        // which proves the row came back at index 1.
        assertTrue(Images.same(stack(images), Images.read(save(activity))));
    }

    @Test
    public void movedRowsKeepTheirCropsAndACancelledCropChangesNothing() throws Exception {
        ManuallyActivity activity = start();
        RecyclerView list = list(activity);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The crop sets top 20 and bottom -1. The expected part, getSubimage(0, 20, 60, 60) on the
        // 80-high page, keeps rows 20 to 79, so the assertion treats -1 as the page's bottom.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_PATH", paths.get(0)).putExtra("EXTRA_TOP", 20).putExtra("EXTRA_BOTTOM", -1));
        ((ItemTouchAdapter) list.getAdapter()).onItemMove(0, 1);
        idle();
        // After the move, row 2 is still images[2]. A cancelled crop with null data must leave it
        // whole.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(Images.same(stack(images[1], images[0].getSubimage(0, 20, 60, 60), images[2]),
                Images.read(save(activity))));
    }

    @Test
    public void aPickedScreenshotThatIsGoneIsLeftOut() throws Exception {
        // The middle file is deleted before start, so the activity must list only the two files
        // that still exist, and the save must stack only those two.
        assertTrue(new File(paths.get(1)).delete());
        ManuallyActivity activity = start();

        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertTrue(Images.same(stack(images[0], images[2]), Images.read(save(activity))));
    }

    @Test
    public void tipsShowOnTheFirstStartOnly() {
        start();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertNotNull(tips);
        dismissTips();
        // The reset clears the latest-dialog record. A null result after the second start
        // therefore means no new dialog was shown, not that an old one was left over.
        ShadowDialog.reset();

        start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
