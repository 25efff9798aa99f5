package me.galnetra.android.longscreenshot;

import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.galnetra.android.longscreenshot.scroll.ProjectionHelper;

/**
 * Every test runs in one Robolectric sandbox, whose classes outlive a test: what App.onCreate and
 * the capture session leave in static fields is cleared after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /** Lets background work and the main looper run until done, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @After
    public void clearProcessState() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ProjectionHelper.release();
    }
}
