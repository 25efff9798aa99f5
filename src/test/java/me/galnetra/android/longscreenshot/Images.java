package me.galnetra.android.longscreenshot;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Pictures for the tests: a made-up page, screen frames cut from it, PNG files of them.
 */
public final class Images {
    private Images() {
    }

    /** A page of 8 x 8 cells in random colours, so that every scroll position looks different. */
    public static BufferedImage page(int width, int height, long seed) {
        Random random = new Random(seed);
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y += 8) {
            for (int x = 0; x < width; x += 8) {
                int color = 0xff000000 | random.nextInt(0x1000000);
                for (int yy = y; yy < Math.min(y + 8, height); yy++) {
                    for (int xx = x; xx < Math.min(x + 8, width); xx++) {
                        page.setRGB(xx, yy, color);
                    }
                }
            }
        }
        return page;
    }

    /** A solid bar with a dark stripe, for headers and footers that stay put on screen. */
    public static BufferedImage bar(int width, int height, int color) {
        BufferedImage bar = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bar.setRGB(x, y, y == height / 2 && x % 4 == 0 ? 0xff000000 : color);
            }
        }
        return bar;
    }

    /** The screen while the page is scrolled to scrollTop: header, then page rows, then footer. */
    public static BufferedImage frame(BufferedImage page, int scrollTop, int screenHeight,
            BufferedImage header, BufferedImage footer) {
        BufferedImage frame = new BufferedImage(page.getWidth(), screenHeight, BufferedImage.TYPE_INT_ARGB);
        int contentHeight = screenHeight - header.getHeight() - footer.getHeight();
        frame.getGraphics().drawImage(header, 0, 0, null);
        frame.getGraphics().drawImage(page.getSubimage(0, scrollTop, page.getWidth(), contentHeight),
                0, header.getHeight(), null);
        frame.getGraphics().drawImage(footer, 0, screenHeight - footer.getHeight(), null);
        return frame;
    }

    /** Header, the whole page, footer: what stitching the frames should give back. */
    public static BufferedImage framed(BufferedImage page, BufferedImage header, BufferedImage footer) {
        return frame(page, 0, header.getHeight() + page.getHeight() + footer.getHeight(), header, footer);
    }

    public static String write(BufferedImage image, File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

    public static BufferedImage read(String path) throws IOException {
        return ImageIO.read(new File(path));
    }

    /** Whether two pictures have the same size and pixels. */
    public static boolean same(BufferedImage a, BufferedImage b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
