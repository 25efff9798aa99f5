/*
 * Owns one screen-capture session. It asks the user for capture permission, mirrors the screen
 * into an ImageReader through a virtual display, and saves one frame to a file each time a
 * listener is armed. The calls run in order. requestScreenCapture records the screen size and
 * output directory, the caller passes the permission result to startProjection, and
 * setSavedListener arms a capture that onImageAvailable serves on the work thread. stopProjection
 * and onImageAvailable lock the same instance, so a stop cannot close the reader in the middle of
 * a save.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import me.galnetra.android.longscreenshot.algorithm.JNI;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.longscreenshot.helper.FileUtils;
import me.galnetra.android.stitchcraft.free.R;

public class ProjectionRequester implements ImageReader.OnImageAvailableListener {
    private CaptureListener savedListener;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    private DisplayMetrics displayMetrics;
    private MediaProjection projection;
    private MediaProjectionManager projectionManager;
    private File outputFile;
    private ProjectionCallback projectionListener;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * Frames to discard after each arming before one is saved; stopProjection and each save set it
     * back to 2.
     */
    private AtomicInteger pendingSkips = new AtomicInteger(2);
    /**
     * Runs the image callbacks off the main thread; its looper backs workHandler.
     */
    HandlerThread workThread = new HandlerThread("WorkThread");
    private final Handler workHandler;

    public ProjectionRequester() {
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    public void setProjectionListener(ProjectionCallback projectionListener) {
        this.projectionListener = projectionListener;
    }

    public void requestScreenCapture(Activity activity) {
        Log.d("ScrollCapture", "Start requestScreenCapture");
        projectionManager = (MediaProjectionManager) activity.getApplicationContext().getSystemService(Context
                .MEDIA_PROJECTION_SERVICE);

        Intent permissionIntent = projectionManager.createScreenCaptureIntent();
        try {
            // The result returns to the activity's onActivityResult under this request code, and
            // the caller must pass its data to startProjection. The screen size, density and
            // cleared temp directory recorded next are used later by setupImageReader and by
            // saving.
            activity.startActivityForResult(permissionIntent, 8090);
            displayMetrics = activity.getResources().getDisplayMetrics();
            screenWidth = DisplayUtils.getDisplayWidth(activity);
            screenHeight = DisplayUtils.getRealScreenHeight(activity);

            screenDensity = displayMetrics.densityDpi;

            outputFile = FileUtils.getTempDir(activity);
            FileUtils.deleteRecursively(outputFile);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.record_error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    public MediaProjection startProjection(Intent data) {
        Log.d("ScrollCapture", "Start startProjection");
        // Uses the projectionManager set by requestScreenCapture, so that call must come first; a
        // null projection returns null without building the reader.
        projection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
        if (projection == null) {
            return null;
        }
        if (projectionListener != null) {
            projectionListener.onProjectionStarted(projection);
        }

        setupImageReader();
        return projection;
    }

    public void setSavedListener(CaptureListener savedListener) {
        // Builds the reader, if there is none, before storing the listener, because
        // setupImageReader clears savedListener.
        if (imageReader == null) {
            setupImageReader();
        }
        this.savedListener = savedListener;
    }

    public synchronized boolean stopProjection() {
        Log.d("ScrollCapture", "Start stopProjection");
        // Reset first so that the next session again drops its first two armed frames.
        pendingSkips.set(2);
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (projection != null) {
            projection.stop();
            projection = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        return true;
    }

    @Override
    public synchronized void onImageAvailable(ImageReader reader) {
        Log.d("ScrollCapture", "onImageAvailable");
        if (imageReader == null) {
            return;
        }

        // With nothing armed, the newest frame is taken and closed at once, so frames do not pile
        // up in the reader's two slots.
        if (savedListener == null) {
            Image fresh = imageReader.acquireLatestImage();
            if (fresh != null) {
                fresh.close();
            }
            return;
        }


        // Skips count only frames that arrive while a listener is armed: after arming, the first
        // frame takes pendingSkips from 2 to 1, the second takes it to 0, and the third is saved.
        if (pendingSkips.get() != 0) {
            pendingSkips.decrementAndGet();
            Image fresh = imageReader.acquireLatestImage();
            if (fresh != null) {
                fresh.close();
            }
            return;
        }

        Image image = null;
        try {
            long now = System.currentTimeMillis();
            image = imageReader.acquireLatestImage();

            String path = FileUtils.createTempPath(outputFile);
            File picture = new File(path);
            if (!picture.exists()) {
                picture.createNewFile();
            }

            Image.Plane[] planes = image.getPlanes();
            if (planes[0].getBuffer() == null) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            ByteBuffer buffer = planes[0].getBuffer();
            // Passes the row length in pixels, which can exceed width because rows may be padded;
            // for example, rowStride 4352 and pixelStride 4 give 1088 for a 1080-wide frame.
            JNI.save(buffer, rowStride / pixelStride, width, height, path);
            Log.e("ScrollCapture", "captured image");
            // Logs the milliseconds spent acquiring and saving the frame.
            Log.d("ScrollCapture", "截屏用时: " + (System.currentTimeMillis() - now));

            // The listener is cleared before its callback, so one arming yields at most one saved
            // image and a capture armed during the callback stays armed.
            if (savedListener != null) {
                pendingSkips.set(2);
                CaptureListener listener = savedListener;
                savedListener = null;
                listener.onImageSaved(path);
            }

        } catch (Exception ex) {
            Log.e("ScrollCapture", "onImageAvailable: ", ex);
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the early return, so each acquired image goes back to
            // the reader.
            if (image != null) {
                image.close();
            }
        }
    }

    public void registerCallback(MediaProjection.Callback callback, Handler handler) {
        if (projection != null) {
            projection.registerCallback(callback, handler);
        }
    }

    public void unregisterCallback(MediaProjection.Callback callback) {
        if (projection != null) {
            projection.unregisterCallback(callback);
        }
    }

    private void setupImageReader() {
        savedListener = null;
        // RGBA_8888 at the recorded screen size, with room for two images; acquireLatestImage
        // elsewhere drops older ones. The virtual display needs a started projection and renders
        // into the reader's surface.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        virtualDisplay = projection.createVirtualDisplay(
                "LiveScreen",
                screenWidth,
                screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(),
                null,
                null
        );

        // Callbacks land on workHandler, so onImageAvailable runs on workThread.
        imageReader.setOnImageAvailableListener(this, workHandler);
    }

    public interface ProjectionCallback {
        void onProjectionStarted(MediaProjection projection);
    }

    public interface CaptureListener {
        void onImageSaved(String path);
    }
}
