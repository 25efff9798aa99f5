/*
 * Checks the crop screen through Robolectric. open writes a 40×100 picture and a 40×60 previous
 * picture into the cache folder, passes their paths and the crop lines as extras, and starts the
 * activity. The tests then move the seek bars, press done or back, and read the result code and
 * extras. The bars show the lines in image pixels, and the result hands them back in the same
 * units.
 */
package me.galnetra.android.longscreenshot.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;
import me.galnetra.android.stitchcraft.free.R;

public class CropImageActivityTest extends HostTest {
    private CropImageActivity open(int top, int bottom) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("EXTRA_PATH", Images.write(Images.page(40, 100, 41), new File(dir, "row.png")))
                .putExtra("EXTRA_TOP", top).putExtra("EXTRA_BOTTOM", bottom)
                .putExtra("EXTRA_PRE", Images.write(Images.page(40, 60, 42), new File(dir, "pre.png")))
                .putExtra("EXTRA_PRE_CROP_TOP", 0).putExtra("EXTRA_PRE_CROP_BOTTOM", 50);
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    @Test
    public void movedLinesComeBackInImagePixels() throws Exception {
        // A bottom of -1 shows the bar at 100, the picture's full height. A bottom that is left
        // untouched comes back as -1, as the asserts below check.
        CropImageActivity activity = open(10, -1);
        SeekBar top = (SeekBar) activity.findViewById(R.id.top_bar);
        SeekBar bottom = (SeekBar) activity.findViewById(R.id.bottom_bar);
        assertEquals(10, top.getProgress());
        assertEquals(100, bottom.getProgress());

        top.setProgress(25);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(25, result.getIntExtra("EXTRA_TOP", 0));
        assertEquals(-1, result.getIntExtra("EXTRA_BOTTOM", 0));

        // The lines never cross: the top one pushes the bottom one along.
        top.setProgress(60);
        bottom.setProgress(30);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        result = shadowOf(activity).getResultIntent();
        // With the top at 60, moving the bottom to 30 leaves the top at 29, one pixel above the
        // bottom.
        assertEquals(29, result.getIntExtra("EXTRA_TOP", 0));
        assertEquals(30, result.getIntExtra("EXTRA_BOTTOM", 0));
    }

    @Test
    public void backReturnsCancelled() throws Exception {
        CropImageActivity activity = open(0, 40);
        // Leaving through back without pressing done gives RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
