package me.galnetra.android.longscreenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AppTest extends HostTest {
    @Test
    public void applicationStartsCrashReportingAndPicasso() {
        assertEquals(RuntimeEnvironment.getApplication(), App.instance);
        boolean crashReportingStarted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fabric")) {
            crashReportingStarted |= item.msg.contains("Crashlytics");
        }
        assertTrue(crashReportingStarted);
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(App.instance).build());
        } catch (IllegalStateException alreadySet) {
            return;
        }
        throw new AssertionError("App.onCreate did not set Picasso's singleton");
    }
}
