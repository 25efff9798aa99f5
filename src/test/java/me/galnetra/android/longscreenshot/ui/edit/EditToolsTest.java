/*
 * Tests three edit tools on small hand-made inputs. BlurFilter.blur is run on a black-white edge,
 * MosaicFilter.mosaic on seeded random noise, and MultiTouchDetector on a scripted two-finger
 * drag. The filters are checked pixel by pixel. The detector is checked by the order of the calls
 * its listener records and the movement each one reports.
 */
package me.galnetra.android.longscreenshot.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.editor.photosdk.blur.BlurFilter;
import me.galnetra.android.longscreenshot.editor.photosdk.mosaic.MosaicFilter;
import me.galnetra.android.longscreenshot.ui.Gestures;

public class EditToolsTest extends HostTest {
    @Test
    public void blurSoftensASharpEdgeAndLeavesTheSourceAlone() {
        // The bitmap is 20 by 4: columns 0 to 9 are black and columns 10 to 19 are white, so the
        // edge falls between columns 9 and 10.
        Bitmap edge = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 4; y++) {
                edge.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap blurred = BlurFilter.blur(edge, 3, false);

        // Column 9 is the last black column, and after blurring its red channel must be a grey
        // strictly between 30 and 225. Columns 0 and 19, far from the edge, must stay pure. The
        // source's column 9 must still be black, so blur returns a new bitmap instead of changing
        // the input.
        int nearEdge = Color.red(blurred.getPixel(9, 1));
        assertTrue(String.valueOf(nearEdge), nearEdge > 30 && nearEdge < 225);
        assertEquals(Color.BLACK, blurred.getPixel(0, 1));
        assertEquals(Color.WHITE, blurred.getPixel(19, 1));
        assertEquals(Color.BLACK, edge.getPixel(9, 1));
    }

    @Test
    public void mosaicPaintsEachBlockInOneColour() {
        Bitmap noise = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
        // The seed makes the noise the same on every run. Setting 0xff000000 makes every pixel
        // opaque.
        Random random = new Random(1);
        for (int x = 0; x < 25; x++) {
            for (int y = 0; y < 25; y++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        Bitmap mosaic = MosaicFilter.mosaic(noise);

        for (int x = 0; x < 25; x++) {
            for (int y = 0; y < 25; y++) {
                // x / 10 * 10 maps a pixel to the first column of its 10-wide block: 17 becomes 10
                // and 24 becomes 20. A 25-pixel side therefore ends in a 5-pixel part block, and
                // every pixel must match its block's top-left pixel.
                assertEquals(mosaic.getPixel(x / 10 * 10, y / 10 * 10), mosaic.getPixel(x, y));
            }
        }
        // At least one neighbouring block must differ from the first, so the mosaic cannot pass by
        // painting everything one colour.
        assertFalse(mosaic.getPixel(0, 0) == mosaic.getPixel(10, 0) && mosaic.getPixel(0, 0) == mosaic.getPixel(0, 10));
    }

    @Test
    public void twoFingerMovesReportTheFocusShiftAndEndWhenAFingerLifts() {
        final List<String> calls = new ArrayList<>();
        MultiTouchDetector detector = new MultiTouchDetector(RuntimeEnvironment.getApplication(),
                new MultiTouchDetector.MultiTouchListener() {
                    @Override
                    public boolean onMoveBegin(MultiTouchDetector d) {
                        calls.add("begin");
                        // Begin is accepted only when the previous event had two pointers down.
                        return d.previousEvent.getPointerCount() == 2;
                    }

                    @Override
                    public boolean onMove(MultiTouchDetector d) {
                        calls.add("move " + d.getDeltaX() + "," + d.getDeltaY());
                        return true;
                    }

                    @Override
                    public void onMoveEnd(MultiTouchDetector d) {
                        calls.add("end");
                    }
                });
        // One finger goes down, then pointer index 1 joins it. That is encoded by shifting the
        // index into the action.
        detector.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        detector.handleTouch(Gestures.twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10));
        // The expected single move of 8,-10 is the step between this call's coordinates and the
        // next one's (20 - 12, 5 - 15). So this first move only begins the gesture, and the next
        // one reports the shift.
        detector.handleTouch(Gestures.twoFingers(MotionEvent.ACTION_MOVE, 12, 15));
        detector.handleTouch(Gestures.twoFingers(MotionEvent.ACTION_MOVE, 20, 5));
        // Lifting pointer index 1 must end the gesture, which is recorded as "end".
        detector.handleTouch(Gestures.twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 5));

        assertEquals("[begin, move 8.0,-10.0, end]", calls.toString());
    }
}
