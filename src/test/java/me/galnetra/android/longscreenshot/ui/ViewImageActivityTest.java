/*
 * Tests the result viewer. openResult writes a 60×300 page into the save folder and launches the
 * viewer from the application context, which must add FLAG_ACTIVITY_NEW_TASK. It then builds the
 * activity from that intent. drawn() renders the image view onto a fresh canvas and returns the
 * canvas's text record of the drawing, and the tests check that record for the shown file's path.
 * The menu tests cover share, edit, and delete, both when the file exists and when it is already
 * gone.
 */
package me.galnetra.android.longscreenshot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

public class ViewImageActivityTest extends HostTest {
    private String path;
    private ViewImageActivity activity;

    @Before
    public void openResult() throws Exception {
        File dir = new File(PrefUtils.getSavePath(RuntimeEnvironment.getApplication()));
        path = Images.write(Images.page(60, 300, 1), new File(dir, "result.png"));
        ViewImageActivity.startWithAdOption(RuntimeEnvironment.getApplication(), path, true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The application context is not an activity, so starting an activity from it needs the
        // new-task flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<ViewImageActivity> controller = Robolectric.buildActivity(ViewImageActivity.class, started);
        activity = controller.setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the image view draws, as the host's canvas records it. */
    private String drawn() {
        View view = activity.findViewById(R.id.image);
        // The bitmap is sized to the view. createBitmap throws when a size is zero, so this
        // depends on visible() having laid the view out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void showsTheImage() {
        assertTrue(drawn(), drawn().contains(path));
    }

    @Test
    public void shareSendsTheFileAsPngStream() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser intent carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI, not a file path. Reading it through the content resolver
        // must give the same pixels as the saved file.
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertTrue(Images.same(Images.read(path), ImageIO.read(in)));
        }
    }

    @Test
    public void editOpensTheEditorAndShowsWhatItReturns() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_edit);

        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Edit2Activity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the single path as a plain string under EXTRA_PATHS.
        assertEquals(path, edit.getStringExtra("EXTRA_PATHS"));

        String edited = Images.write(Images.page(60, 200, 2), new File(new File(path).getParent(), "edited.png"));
        // The editor's result names the new file under "path". After the looper runs, the viewer
        // must draw that file instead.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("path", edited));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawn().contains(edited));
    }

    @Test
    public void deleteRemovesTheFileAndCloses() {
        shadowOf(activity).clickMenuItem(R.id.action_delete);

        // Deleting removes the shown file and finishes the viewer.
        assertFalse(new File(path).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteOfAFileAlreadyGoneKeepsTheScreen() throws Exception {
        // A second file in the same folder shows that deleting a file that is already gone removes
        // nothing else, and the screen stays open.
        String other = Images.write(Images.page(60, 100, 3), new File(new File(path).getParent(), "other.png"));
        assertTrue(new File(path).delete());

        shadowOf(activity).clickMenuItem(R.id.action_delete);

        assertFalse(activity.isFinishing());
        assertTrue(new File(other).exists());
    }
}
