/*
 * Service that runs a floating screenshot-stitching session: it adds overlay buttons and a preview
 * window, requests a screen capture on each tap of the capture button, and joins every new capture
 * onto the previous one. Each capture arrives in onImageSaved, which runs a native matcher on the
 * previous and new images, records the overlap in the StitchNode chain held in stitchNodes, writes
 * cropped copies of both images, and posts scaled previews to the main thread. lastPath and
 * stitchNodes together define the session: undo pops the newest node, and save joins every cropped
 * image into one file off the main thread. Closing the session, turning the screen off or stopping
 * the projection all remove the overlays.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.longscreenshot.algorithm.BaseStitcher;
import me.galnetra.android.longscreenshot.algorithm.JNI;
import me.galnetra.android.longscreenshot.algorithm.Overlap;
import me.galnetra.android.longscreenshot.algorithm.StitchNode;
import me.galnetra.android.longscreenshot.algorithm.StitchVerticallyException;
import me.galnetra.android.longscreenshot.entity.SaveResultMessage;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.longscreenshot.helper.FileUtils;
import me.galnetra.android.longscreenshot.ui.ViewImageActivity;
import me.galnetra.android.stitchcraft.free.R;

import org.greenrobot.eventbus.EventBus;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CaptureService extends Service implements View.OnClickListener, ProjectionRequester.CaptureListener {

    private static final String TAG = "CaptureService";
    /**
     * Set by start and checked in onStartCommand, so intents without this action set nothing up.
     */
    private static final String ACTION_CAPTURE = "android.support.compat.action.ACTION_CAPTURE";

    /**
     * Downscale factor handed to the native matcher: 500 divided by screen width, capped at 0.5. A
     * 1080 px screen gives about 0.463; a 720 px screen would give about 0.694, so it is capped to
     * 0.5.
     */
    private float scale;

    private ProjectionRequester screenCapture;
    private Handler mainHandler;
    /**
     * Captures in order, each linked to its neighbours through prev/next and the Overlap objects
     * shared between them.
     */
    final List<StitchNode> stitchNodes = new ArrayList<>();
    /**
     * Newest image still in the session; null or empty means nothing has been captured yet.
     */
    private String lastPath;
    private CaptureButtonLayout captureButton;
    private PreviewFloatingWindow previewWindow;
    private CloseButtonLayout closeButton;
    private ResultControlLayout resultControl;
    private StitchControlLayout stitchControl;
    private ShortcutLayout shortcutLayout;
    private LargePreviewHolder largePreviewHolder;
    private LargePreviewLayout largePreview;

    public static void start(Context context) {
        Intent intent = new Intent(context, CaptureService.class);
        intent.setAction(ACTION_CAPTURE);
        context.startService(intent);
    }

    /**
     * Teardown order: remove overlays and stop the projection, then clear session state and
     * unregister the callback, then stop the service.
     */
    private void onProjectionStopped() {
        Log.d(TAG, "Callback onStop() called");
        hideAll();
        reset();
        stopSelf();
    }


    public CaptureService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        float s = 500f / DisplayUtils.getScreenWidth();
        scale = s > 0.5f ? 0.5f : s;
        mainHandler = new Handler(Looper.getMainLooper());
        // Registered here and unregistered in onDestroy.
        registerReceiver(screenOffReceiver, createScreenOffFilter());
    }

    private IntentFilter createScreenOffFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Only hides overlays and stops the projection; stitchNodes and lastPath are kept.
                hideAll();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CAPTURE.equals(action)) {
                // MediaProjection needs API 21, so older devices get no overlays at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    screenCapture = ProjectionHelper.getInstance();
                    // The callback is delivered through mainHandler, so onProjectionStopped runs
                    // on the main thread.
                    screenCapture.registerCallback(screenshotCallback, mainHandler);
                    setupViews();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onClick(final View v) {
        if (v == captureButton) {
            if (screenCapture == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    screenCapture = ProjectionHelper.getInstance();
                }
            }
            // Overlays are hidden first, and the request is delayed 30 ms so the hidden views have
            // time to disappear before the screen is captured.
            hideControls();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    screenCapture.setSavedListener(CaptureService.this);
                }
            }, 30);

        } else if (v == previewWindow || (previewWindow != null && v == previewWindow.mLinearLayout)) {
            showLargePreview();
        } else if (v == closeButton) {
            onProjectionStopped();
        } else if (v == resultControl) {
            save();
        } else if (v == stitchControl) {
            undo();
        }
    }

    private void undo() {
        // With two or more nodes, drop the tail, clear the new tail's link forward, crop it again
        // without that link and make it the newest image. For example, A,B,C becomes A,B with
        // lastPath set to B's path.
        if (stitchNodes.size() > 1) {
            StitchNode node = stitchNodes.get(stitchNodes.size() - 2);
            stitchNodes.remove(stitchNodes.size() - 1);
            node.nextOverlap = null;
            node.croppedPath = StitchNode.cropImage(node, FileUtils.getTempFilePath(this, "cache"));
            lastPath = node.path;
            previewWindow.removeLastPicture();

        } else if (!TextUtils.isEmpty(lastPath)) {
            lastPath = null;
            previewWindow.removeLastPicture();
            previewWindow.setVisibility(View.INVISIBLE);
            stitchControl.setVisibility(View.GONE);
            resultControl.setVisibility(View.GONE);

            if (stitchNodes.size() > 0) {
                stitchNodes.clear();
            }
        }
    }

    @Override
    public void onImageSaved(String filePath) {
        Log.d(TAG, "onScreenshotTaken() called with: " + "filePath = [" + filePath + "]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (largePreviewHolder == null) {
                    largePreviewHolder = new LargePreviewHolder(CaptureService.this);
                }
                largePreviewHolder.show();
                largePreviewHolder.flash();
            }
        });

        // Second or later capture: match it against the previous image and link the two.
        if (!TextUtils.isEmpty(lastPath)) {
            Overlap overlap = new Overlap(0, 0, 0);
            String path1 = lastPath;

            // getStitchNode returns the existing tail for path1 once a chain exists; on the first
            // pair it creates both nodes.
            StitchNode node1 = getStitchNode(path1);

            StitchNode node2 = getStitchNode(filePath);

            long t = System.currentTimeMillis();
            // The native result is a comma-separated string whose fields 1 and 2 are in downscaled
            // pixels.
            String res = JNI.stitch(path1, filePath, scale);
            Log.d(TAG, "stitch用时: " + (System.currentTimeMillis() - t));
            String[] rs = res.split(",");
            overlap.max = 1;
            // Values are divided by scale to get full-size pixels and rounded by +0.5 then
            // truncation. For example, fields 300 and 120 with scale 0.5 give start 360 and offset
            // 240.
            overlap.start = (int) ((Float.parseFloat(rs[1]) - Float.parseFloat(rs[2])) / scale + 0.5);
            overlap.offset = (int) (Float.parseFloat(rs[2]) / scale + 0.5);

            // The same Overlap object is stored on both nodes, so it forms the link between them.
            node1.nextOverlap = overlap;
            node1.path = path1;

            node2.prevOverlap = overlap;
            node2.path = filePath;

            node1.next = node2;
            node2.prev = node1;

            // create cropped bitmap
            String croppedFile1 = FileUtils.getTempFilePath(this, "cache");
            StitchNode.cropImage(node1, croppedFile1);
            node1.croppedPath = croppedFile1;

            String croppedFile2 = FileUtils.getTempFilePath(this, "cache");
            StitchNode.cropImage(node2, croppedFile2);
            node2.croppedPath = croppedFile2;

            Log.d(TAG, "match ： " + overlap);
            try {
                // Both bitmaps are decoded here, so the posted runnable only swaps pictures in the
                // preview.
                final Bitmap picBitmap = Picasso.with(this).load(new File(node1.croppedPath)).resize(previewWindow.getPicWidth(), 0).get();
                final Bitmap picBitmap2 = Picasso.with(this).load(new File(node2.croppedPath)).resize(previewWindow.getPicWidth(), 0).get();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the previous last preview picture with its cropped version,
                        // then appends the new one.
                        previewWindow.removeLastPicture();
                        previewWindow.addPicture(picBitmap);
                        previewWindow.addPicture(picBitmap2);

                        resultControl.setVisibility(View.VISIBLE);

                        showControls();

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // The chain already holds the capture, so it stays the newest; the controls come
                // back for the next step.
                mainHandler.post(showControlsTask);
            }
        } else {
            // First capture: the preview shows it alone.
            try {
                final Bitmap bitmap = Picasso.with(this).load(new File(filePath)).resize(previewWindow.getPicWidth(), 0).get();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        previewWindow.clearPictures();
                        previewWindow.addPicture(bitmap);

                        resultControl.setVisibility(View.VISIBLE);

                        showControls();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // A first capture that can't be decoded is dropped, and the controls come back.
                mainHandler.post(showControlsTask);
                return;
            }
        }

        // The newest capture becomes the base for the next match.
        lastPath = filePath;
    }

    /**
     * Returns the node whose path equals the given path, or appends a new one. Synchronized on the
     * service.
     */
    protected synchronized StitchNode getStitchNode(String path) {
        for (StitchNode temp : stitchNodes) {
            if (!TextUtils.isEmpty(temp.path) && temp.path.equals(path)) {
                return temp;
            }
        }
        StitchNode node = new StitchNode(path);
        stitchNodes.add(node);
        return node;
    }

    private void save() {
        // The session is copied first: stopping the projection below ends it, and the teardown on
        // the main thread clears stitchNodes and lastPath while the join runs.
        final List<StitchNode> nodes = new ArrayList<>(stitchNodes);
        final String path = lastPath;
        // Overlays are removed and the projection stopped before the join starts.
        hideAll();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CaptureService.this, R.string.saving, Toast.LENGTH_SHORT).show();
            }
        });

        Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> subscriber) {
                List<String> temps = new ArrayList<>();
                // A chain uses cropped paths in order; a single capture with no nodes uses its
                // original file.
                if (nodes.size() > 0) {
                    for (StitchNode node : nodes) {
                        temps.add(node.croppedPath);
                    }
                } else if (!TextUtils.isEmpty(path)) {
                    temps.add(path);
                }
                String filePath = FileUtils.createImagePath(CaptureService.this);
                // A return of 0 means success; any other value is reported as a
                // StitchVerticallyException carrying the target path.
                int ret = BaseStitcher.joinPaths(temps, filePath);
                if (ret == 0) {
                    subscriber.onSuccess(filePath);
                } else {
                    subscriber.onError(new StitchVerticallyException(filePath));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<String>() {
            @Override
            public void onSuccess(String filePath) {
                //刷新图库
                File file = new File(filePath);
                // 最后通知图库更新
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file)));
                String message = String.format(getString(R.string.save_result_success), filePath);
                Toast.makeText(CaptureService.this, message,
                        Toast.LENGTH_SHORT).show();
                // Opens the viewer on the saved file after the gallery broadcast and toast.
                ViewImageActivity.startWithAdOption(CaptureService.this ,filePath, true);
            }

            @Override
            public void onError(Throwable e) {
                Crashlytics.logException(e);
                // Only StitchVerticallyException failures post a SaveResultMessage and show a
                // toast; other errors are only logged.
                if (e instanceof StitchVerticallyException) {
                    String filePath = ((StitchVerticallyException) e).getPath();
                    FirebaseCrash.report(new Throwable("保存失败"));
                    EventBus.getDefault().post(new SaveResultMessage(false, filePath));
                    String message = String.format(getString(R.string.save_result_error), filePath);
                    Toast.makeText(CaptureService.this, message,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Clears the session and detaches the projection callback; the overlays are left to hideAll.
     */
    private void reset() {
        lastPath = null;
        stitchNodes.clear();

        if (screenCapture != null) {
            screenCapture.unregisterCallback(screenshotCallback);
        }
    }

    private void hideAll() {
        hideControls();
        releaseViews();

        // Stopping the projection ends the session, since the registered callback then calls
        // onProjectionStopped.
        if (screenCapture != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            screenCapture.stopProjection();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // logged instead of crashing onDestroy.
            unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void showLargePreview() {
        if (largePreview == null) {
            largePreview = new LargePreviewLayout(this);
        }
        // Same image list as save uses; with no nodes it falls back to lastPath alone.
        List<String> temps = new ArrayList<>();
        if (stitchNodes.size() > 0) {
            for (StitchNode node : stitchNodes) {
                temps.add(node.croppedPath);
            }
        } else {
            temps.add(lastPath);
        }

        largePreview.show();
        // Centre of the small preview window. For example, x 40 and width 200 give 140.
        int x = previewWindow.getParams().x + (previewWindow.getParams().width / 2);
        int y = previewWindow.getParams().y + previewWindow.getParams().height / 2;
        largePreview.showAt(x, y);
        largePreview.setImageList(temps);
    }

    /**
     * A projection stop from the system tears down the whole session.
     */
    MediaProjection.Callback screenshotCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            onProjectionStopped();
        }
    };

    /**
     * Views are created once and reused across starts, while shortcutLayout is rebuilt each time.
     * The preview and both controls start hidden until the first capture.
     */
    private void setupViews() {
        if (captureButton == null) {
            captureButton = new CaptureButtonLayout(this);
        }
        captureButton.setOnClickListener(this);
        captureButton.setVisibility(View.VISIBLE);
        captureButton.show();

        if (closeButton == null) {
            closeButton = new CloseButtonLayout(this);
        }
        closeButton.setOnClickListener(this);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.show();

        if (resultControl == null) {
            resultControl = new ResultControlLayout(this);
        }
        resultControl.setOnClickListener(this);
        resultControl.setVisibility(View.GONE);
        resultControl.show();

        if (previewWindow == null) {
            previewWindow = new PreviewFloatingWindow(this);
        }
        previewWindow.setOnClickListener(this);
        previewWindow.setVisibility(View.INVISIBLE);
        previewWindow.show();

        if (stitchControl == null) {
            stitchControl = new StitchControlLayout(this);
        }
        stitchControl.setOnClickListener(this);
        stitchControl.setVisibility(View.GONE);
        stitchControl.show();

        shortcutLayout = new ShortcutLayout(this);
        shortcutLayout.show();
    }

    private void showControls() {
        captureButton.setVisibility(View.VISIBLE);
        previewWindow.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        // Result and undo controls appear only after something has been captured.
        if (stitchNodes.size() > 0 || !TextUtils.isEmpty(lastPath)) {
            resultControl.setVisibility(View.VISIBLE);
            stitchControl.setVisibility(View.VISIBLE);
        }
    }

    private final Runnable showControlsTask = new Runnable() {
        @Override
        public void run() {
            showControls();
        }
    };

    /**
     * Null checks allow this to run before setupViews, for example on screen off or a close before
     * any start.
     */
    private void hideControls() {
        if (captureButton != null) {
            captureButton.setVisibility(View.INVISIBLE);
        }
        if (previewWindow != null) {
            previewWindow.setVisibility(View.INVISIBLE);
        }
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
        if (resultControl != null) {
            resultControl.setVisibility(View.GONE);
        }
        if (stitchControl != null) {
            stitchControl.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every overlay window; window manager exceptions are logged instead of crashing the
     * service.
     */
    private void releaseViews() {
        try {
            if (captureButton != null) {
                captureButton.hide();
            }
            if (closeButton != null) {
                closeButton.hide();
            }
            if (previewWindow != null) {
                // Position is reset before removal, so the next session starts from the default
                // spot.
                previewWindow.resetFloatPosition();
                previewWindow.hide();
            }
            if (resultControl != null) {
                resultControl.setVisibility(View.GONE);
                resultControl.hide();
            }
            if (stitchControl != null) {
                stitchControl.hide();
            }
            if (shortcutLayout != null) {
                shortcutLayout.hide();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }
}
