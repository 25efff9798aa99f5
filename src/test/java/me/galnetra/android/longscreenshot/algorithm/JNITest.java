package me.galnetra.android.longscreenshot.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;

public class JNITest extends HostTest {
    private static final int WIDTH = 96;
    private static final int SCREEN = 200;
    private static final float SCALE = 0.5f;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BufferedImage header = Images.bar(WIDTH, 24, 0xff3f51b5);
    private final BufferedImage footer = Images.bar(WIDTH, 16, 0xff607d8b);

    private String png(BufferedImage image, String name) throws Exception {
        return Images.write(image, new File(folder.getRoot(), name));
    }

    private String frame(BufferedImage page, int scrollTop, String name) throws Exception {
        return png(Images.frame(page, scrollTop, SCREEN, header, footer), name);
    }

    @Test
    public void cropCountsRowsFromTopOrBottom() throws Exception {
        BufferedImage page = Images.page(WIDTH, 100, 1);
        String input = png(page, "in.png");
        String out = new File(folder.getRoot(), "out.png").getPath();

        assertEquals(0, JNI.crop(input, 10, 20, out));
        assertTrue(Images.same(page.getSubimage(0, 10, WIDTH, 20), Images.read(out)));
        assertEquals(0, JNI.crop(input, 30, 0, out));
        assertTrue(Images.same(page.getSubimage(0, 30, WIDTH, 70), Images.read(out)));
        assertEquals(0, JNI.crop(input, -15, 0, out));
        assertTrue(Images.same(page.getSubimage(0, 85, WIDTH, 15), Images.read(out)));
        assertEquals(0, JNI.crop(input, 0, -40, out));
        assertTrue(Images.same(page.getSubimage(0, 0, WIDTH, 60), Images.read(out)));
        assertEquals(0, JNI.crop(input, 90, 50, out));
        assertTrue(Images.same(page.getSubimage(0, 90, WIDTH, 10), Images.read(out)));

        assertNotEquals(0, JNI.crop(new File(folder.getRoot(), "missing.png").getPath(), 0, 10, out));
    }

    @Test
    public void joinStacksInputsAsWideAsTheWidest() throws Exception {
        BufferedImage a = Images.page(WIDTH, 30, 2);
        BufferedImage b = Images.page(WIDTH / 2, 20, 3);
        String out = new File(folder.getRoot(), "joined.png").getPath();

        assertEquals(0, JNI.joinImages(new String[]{png(a, "a.png"), png(b, "b.png")}, out));
        BufferedImage joined = Images.read(out);
        assertEquals(WIDTH, joined.getWidth());
        assertEquals(50, joined.getHeight());
        assertTrue(Images.same(a, joined.getSubimage(0, 0, WIDTH, 30)));
        assertTrue(Images.same(b, joined.getSubimage(0, 30, WIDTH / 2, 20)));

        assertNotEquals(0, JNI.joinImages(new String[]{png(a, "a.png"), "/no/such.png"}, out));
    }

    @Test
    public void saveWritesTheFrameWithoutRowPadding() throws Exception {
        int width = 5, height = 3, rowPixels = 8;
        ByteBuffer buffer = ByteBuffer.allocateDirect(rowPixels * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowPixels; x++) {
                // RGBA; the padding is white, the picture red rising with x and green with y.
                boolean padding = x >= width;
                buffer.put((byte) (padding ? 255 : x * 50)).put((byte) (padding ? 255 : y * 100))
                        .put((byte) (padding ? 255 : 0)).put((byte) 255);
            }
        }
        String out = new File(folder.getRoot(), "frame.png").getPath();

        assertEquals(0, JNI.save(buffer, rowPixels, width, height, out));
        BufferedImage saved = Images.read(out);
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                assertEquals(0xff000000 | (x * 50) << 16 | (y * 100) << 8, saved.getRGB(x, y));
            }
        }
    }

    @Test
    public void stitchedFramesGiveBackThePageWithHeaderAndFooterOnce() throws Exception {
        BufferedImage page = Images.page(WIDTH, 400, 4);
        String[] frames = {frame(page, 0, "f1.png"), frame(page, 90, "f2.png"), frame(page, 200, "f3.png")};
        StitchNode[] nodes = new StitchNode[frames.length];
        for (int i = 0; i < frames.length; i++) {
            nodes[i] = new StitchNode(frames[i]);
        }
        for (int i = 0; i + 1 < frames.length; i++) {
            String[] result = JNI.stitch(frames[i], frames[i + 1], SCALE).split(",");
            assertEquals("0", result[0]);
            Overlap overlap = new Overlap(1,
                    (int) ((Float.parseFloat(result[1]) - Float.parseFloat(result[2])) / SCALE + 0.5),
                    (int) (Float.parseFloat(result[2]) / SCALE + 0.5));
            nodes[i].nextOverlap = overlap;
            nodes[i + 1].prevOverlap = overlap;
        }
        String[] pieces = new String[frames.length];
        for (int i = 0; i < frames.length; i++) {
            pieces[i] = StitchNode.cropImage(nodes[i], new File(folder.getRoot(), "c" + i + ".png").getPath());
        }
        String out = new File(folder.getRoot(), "long.png").getPath();
        assertEquals(0, JNI.joinImages(pieces, out));

        BufferedImage expected = Images.framed(page.getSubimage(0, 0, WIDTH, 200 + SCREEN - 40), header, footer);
        assertTrue(Images.same(expected, Images.read(out)));
    }

    @Test
    public void stitchTellsWhichFrameBelongsAbove() throws Exception {
        BufferedImage page = Images.page(WIDTH, 400, 5);
        String upper = frame(page, 0, "upper.png");
        String lower = frame(page, 100, "lower.png");

        String[] below = JNI.stitch(upper, lower, SCALE).split(",");
        String[] above = JNI.stitch(lower, upper, SCALE).split(",");
        assertEquals("0", below[0]);
        assertEquals("1", above[0]);
        // Either way round the seam is the same, given for the upper frame and the lower one.
        assertEquals(below[1], above[1]);
        assertEquals(below[2], above[2]);
        assertEquals(100f, (Float.parseFloat(below[1]) - Float.parseFloat(below[2])) / SCALE, 0.01f);
    }

    @Test
    public void framesWithoutOverlapAreKeptWhole() throws Exception {
        String first = frame(Images.page(WIDTH, 400, 6), 0, "first.png");
        String other = frame(Images.page(WIDTH, 400, 7), 0, "other.png");

        assertEquals(String.format("0,%.6f,0", SCREEN * SCALE), JNI.stitch(first, other, SCALE));
    }

    @Test(expected = WidthNotMatchException.class)
    public void stitchRefusesFramesOfDifferentWidths() throws Exception {
        JNI.stitch(png(Images.page(WIDTH, 100, 8), "wide.png"), png(Images.page(WIDTH / 2, 100, 8), "narrow.png"), SCALE);
    }
}
