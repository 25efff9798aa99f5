package me.galnetra.android.longscreenshot.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.longscreenshot.HostTest;
import me.galnetra.android.longscreenshot.Images;
import me.galnetra.android.longscreenshot.MyQSTileService;
import me.galnetra.android.longscreenshot.helper.FileUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.longscreenshot.ui.StartCaptureActivity;
import me.galnetra.android.longscreenshot.ui.ViewImageActivity;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * The test plays the system and the device: it grants the projection, puts frames on the capture
 * surface and, since the host's frames carry no pixels, hands each frame's picture to the service
 * as the capture of it.
 */
public class CaptureServiceTest extends HostTest {
    private final BufferedImage header = Images.bar(96, 24, 0xff3f51b5);
    private final BufferedImage footer = Images.bar(96, 16, 0xff607d8b);
    private final BufferedImage page = Images.page(96, 400, 21);
    private Application app;

    /** Android 14's rule that a projection needs a callback before capturing; the app targets 25. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    @Before
    public void allowOverlays() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // An overlay fades in a loop while shown: frames come only as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The host enables every compatibility change whatever the target; a device would not.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != MEDIA_PROJECTION_REQUIRES_CALLBACK;
            }
        });
    }

    @After
    public void restoreCompatibility() {
        Compatibility.clearBehaviorChangeDelegate();
        RxJavaHooks.reset();
    }

    /**
     * The system's answer to the capture request: a projection that the host accepts and that
     * tells the app when it stops.
     */
    private static Intent grant() {
        final Binder binder = new Binder();
        final IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (method.getName().equals("applyVirtualDisplayFlags")) {
                        return args[0];
                    } else if (method.getName().equals("start")) {
                        callback[0] = (IMediaProjectionCallback) args[0];
                    } else if (method.getName().equals("stop")) {
                        callback[0].onStop();
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return true;
                    }
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    private StartCaptureActivity startFromTile() {
        MyQSTileService tile = Robolectric.buildService(MyQSTileService.class).create().get();
        tile.onClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartCaptureActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(StartCaptureActivity.class, start).setup().get();
    }

    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager)).getViews();
    }

    private <T extends View> T overlay(Class<T> type) {
        for (View view : overlays()) {
            if (view.getClass() == type) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void capture(CaptureService service, int scrollTop) throws Exception {
        String path = FileUtils.getTempFilePath(app, "frame");
        Images.write(Images.frame(page, scrollTop, 200, header, footer), new File(path));
        capture(service, path);
    }

    /** Taps the capture button, shows the armed projection three frames, then hands in the picture. */
    private void capture(CaptureService service, String path) throws Exception {
        overlay(CaptureButtonLayout.class).performClick();
        idle(30);
        Field readerField = ProjectionRequester.class.getDeclaredField("imageReader");
        readerField.setAccessible(true);
        Surface surface = ((ImageReader) readerField.get(ProjectionHelper.getInstance())).getSurface();
        int seen = ShadowLog.getLogsForTag("ScrollCapture").size();
        for (int i = 0; i < 3; i++) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
        waitFor(() -> ShadowLog.getLogsForTag("ScrollCapture").size() >= seen + 4);
        // The third frame reached the save step, where the host's image has no pixel planes.
        assertEquals("onImageAvailable: ", ShadowLog.getLogsForTag("ScrollCapture").get(seen + 3).msg);

        Thread worker = new Thread(() -> service.onImageSaved(path));
        worker.start();
        worker.join();
        idle(500);
    }

    @Test
    public void tileStartsCaptureWhoseFramesAreStitchedUndoneAndSaved() throws Exception {
        StartCaptureActivity starter = startFromTile();
        ShadowActivity.IntentForResult request = shadowOf(starter).getNextStartedActivityForResult();
        assertEquals(8090, request.requestCode);
        shadowOf(starter).receiveResult(request.intent, Activity.RESULT_OK, grant());
        assertTrue(starter.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CaptureService.class.getName(), start.getComponent().getClassName());
        CaptureService service = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1).get();
        assertNotNull(overlay(CaptureButtonLayout.class));
        assertNotNull(overlay(CloseButtonLayout.class));
        PreviewFloatingWindow preview = overlay(PreviewFloatingWindow.class);

        // A capture whose picture is gone is dropped, and the controls come back.
        capture(service, FileUtils.getTempFilePath(app, "gone"));
        assertEquals(View.VISIBLE, overlay(CaptureButtonLayout.class).getVisibility());
        capture(service, 0);
        capture(service, 90);
        capture(service, 200);
        assertEquals(3, preview.mLinearLayout.getChildCount());
        preview.performClick();
        LargePreviewLayout large = overlay(LargePreviewLayout.class);
        assertEquals(3, large.mRecyclerView.getAdapter().getItemCount());
        large.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        large.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, large.mRecyclerView.getAdapter().getItemCount());

        overlay(StitchControlLayout.class).performClick();
        assertEquals(2, preview.mLinearLayout.getChildCount());

        // The join waits until the stopped projection's teardown has run on the main thread.
        List<Runnable> join = new ArrayList<>();
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.from(join::add));
        overlay(ResultControlLayout.class).performClick();
        idle(50);
        new Thread(join.get(0)).start();
        Intent[] viewer = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(ViewImageActivity.class.getName())) {
                viewer[0] = next;
            }
            return viewer[0] != null;
        });
        String result = viewer[0].getStringExtra("EXTRA_PATH");
        assertEquals(PrefUtils.getSavePath(app), new File(result).getParent());
        assertTrue(Images.same(Images.framed(page.getSubimage(0, 0, 96, 90 + 160), header, footer), Images.read(result)));
    }

    @Test
    public void closeRemovesTheOverlaysAndStopsTheService() throws Exception {
        StartCaptureActivity starter = startFromTile();
        shadowOf(starter).receiveResult(shadowOf(starter).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, grant());
        CaptureService service = Robolectric.buildService(CaptureService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        idle(50);
        ShortcutLayout shortcut = overlay(ShortcutLayout.class);

        overlay(CloseButtonLayout.class).performClick();

        assertNull(overlay(CaptureButtonLayout.class));
        assertNull(overlay(PreviewFloatingWindow.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The removed shortcut's fade loop has ended.
        idle(1000);
        float alpha = shortcut.getAlpha();
        idle(3000);
        assertEquals(alpha, shortcut.getAlpha(), 0);
    }

    @Test
    public void cancelledCaptureStartsNothing() {
        StartCaptureActivity starter = startFromTile();
        shadowOf(starter).receiveResult(shadowOf(starter).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertTrue(starter.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
