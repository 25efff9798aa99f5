/*
 * Runs the main screen against screenshots written into Screenshots subfolders of the public
 * Pictures and DCIM folders. Each screenshot is a frame cut from one tall page with a header and
 * footer bar, dated by its modified time. The tests open MainActivity, pick list items and press
 * stitch. Because Robolectric only records started services, they then run each
 * StitchIntentService on the test thread. The outcome is read from the save folder, the next
 * started activity and the latest toast.
 */
package me.galnetra.android.longscreenshot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;
import me.galnetra.android.longscreenshot.algorithm.StitchIntentService;
import me.galnetra.android.longscreenshot.entity.ImageDate;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

public class MainActivityTest extends HostTest {
    /**
     * NOW is taken once for the class, so the times written and the day headers checked agree
     * within a run.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private Application app;
    private BufferedImage page;
    /**
     * The header and footer bars are 96 px wide, like the page setUp makes.
     */
    private final BufferedImage header = Images.bar(96, 24, 0xff3f51b5);
    private final BufferedImage footer = Images.bar(96, 16, 0xff607d8b);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrefUtils.setHelpShown(app);
        page = Images.page(96, 360, 11);
    }

    /**
     * Writes the frame to <public dir>/Screenshots/name and sets its modified time to time, which
     * decides the order and day the list shows it under.
     */
    private File screenshot(String dir, String name, int scrollTop, long time) throws Exception {
        File file = new File(new File(Environment.getExternalStoragePublicDirectory(dir), "Screenshots"), name);
        Images.write(Images.frame(page, scrollTop, 200, header, footer), file);
        assertTrue(file.setLastModified(time));
        return file;
    }

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs what was posted during start before the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** Runs each stitch service that the main screen starts, as the system would. */
    private void runStartedServices() {
        Intent service;
        // The loop ends once no started service is left. Idling the main looper after each service
        // lets its result, a toast or a started viewer, reach the application.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(StitchIntentService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildIntentService(StitchIntentService.class, service).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks the newest count screenshots oldest first, in page order, and stitches them. */
    private void pickAndStitch(MainActivity activity, int count) {
        RecyclerView list = list(activity);
        // Newest first: the day, then the screenshots.
        for (int position = count; position >= 1; position--) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            // The next frame lays the list out again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(activity).clickMenuItem(R.id.action_stitch);
        runStartedServices();
    }

    @Test
    public void listsScreenshotsNewestFirstGroupedByDay() throws Exception {
        screenshot(Environment.DIRECTORY_PICTURES, "old.png", 0, NOW - 2 * DAY);
        screenshot(Environment.DIRECTORY_DCIM, "new.png", 0, NOW);
        screenshot(Environment.DIRECTORY_PICTURES, "newer.png", 0, NOW + 1000);
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots/notes.txt")
                .createNewFile();

        RecyclerView list = list(startMain());

        // The five items are two day headers, for today and two days ago, and three screenshots
        // from both folders; notes.txt is not listed.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(new ImageDate(NOW).getWeekDate(),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        // Position 3 is the older day's header, after today's header and the two newer
        // screenshots.
        assertEquals(new ImageDate(NOW - 2 * DAY).getWeekDate(),
                ((TextView) list.findViewHolderForAdapterPosition(3).itemView).getText().toString());
    }

    @Test
    public void stitchingPickedScreenshotsSavesThePageAndOpensTheViewer() throws Exception {
        screenshot(Environment.DIRECTORY_PICTURES, "a.png", 0, NOW);
        // The frames are cut at scroll offsets 0, 90 and 200 of the same page and dated a second
        // apart, so a, b, c is both the time order and the page order.
        screenshot(Environment.DIRECTORY_PICTURES, "b.png", 90, NOW + 1000);
        screenshot(Environment.DIRECTORY_PICTURES, "c.png", 200, NOW + 2000);
        // Threads alive before the stitch are recorded, so only threads the stitch started are
        // checked afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        pickAndStitch(startMain(), 3);
        // The threads that matched the pairs end with the stitch.
        BooleanSupplier poolEnded = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("pool-") && !before.contains(thread));
        waitFor(poolEnded);
        assertTrue(poolEnded.getAsBoolean());

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        String result = viewer.getStringExtra("EXTRA_PATH");
        // The viewer gets the stitched file. It is the save folder's only file and equals the
        // whole page framed by one header and one footer.
        assertEquals(PrefUtils.getSavePath(app), new File(result).getParent());
        assertEquals(1, new File(PrefUtils.getSavePath(app)).list().length);
        assertTrue(Images.same(Images.framed(page, header, footer), Images.read(result)));
    }

    @Test
    public void stitchingScreenshotsOfDifferentWidthsSaysSoAndWritesNothing() throws Exception {
        screenshot(Environment.DIRECTORY_PICTURES, "wide.png", 0, NOW);
        // Switching page to 80 px wide makes the second screenshot narrower than the first.
        page = Images.page(80, 360, 11);
        screenshot(Environment.DIRECTORY_PICTURES, "narrow.png", 90, NOW + 1000);
        pickAndStitch(startMain(), 2);

        // The width mismatch shows its toast, saves nothing and opens no viewer.
        assertEquals(app.getString(R.string.width_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(PrefUtils.getSavePath(app)).list().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stitchingNothingFailsAndWritesNothing() throws Exception {
        screenshot(Environment.DIRECTORY_PICTURES, "a.png", 0, NOW);
        MainActivity activity = startMain();

        // Stitch is pressed with no screenshot picked.
        shadowOf(activity).clickMenuItem(R.id.action_stitch);
        runStartedServices();

        assertEquals(app.getString(R.string.stitch_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(PrefUtils.getSavePath(app)).list().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
