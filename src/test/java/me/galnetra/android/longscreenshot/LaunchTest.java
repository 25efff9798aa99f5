package me.galnetra.android.longscreenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.longscreenshot.ui.HelpActivity;
import me.galnetra.android.longscreenshot.ui.MainActivity;
import me.galnetra.android.stitchcraft.free.R;

/**
 * Starts the app as Android does: the launcher activity that the manifest names.
 */
public class LaunchTest extends HostTest {
    @Test
    public void firstLaunchWalksThroughHelpThenOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(MainActivity.class, launcher);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(main.isFinishing());

        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class, help).setup();
        HelpActivity walkthrough = controller.get();
        assertEquals(2, ((ViewPager) walkthrough.findViewById(R.id.pager)).getAdapter().getCount());
        walkthrough.findViewById(R.id.btn_lets_go).performClick();
        assertTrue(walkthrough.isFinishing());
        controller.pause().stop().destroy();

        assertTrue(PrefUtils.isHelpShown(app));
        Intent next = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity mainAgain = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(!mainAgain.isFinishing());
        assertTrue(mainAgain.findViewById(R.id.recycler_view).isShown());
    }

    @Test
    public void rotatingTheWalkthroughOnItsSecondPageKeepsItGoing() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);

        controller.recreate();

        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        assertFalse(PrefUtils.isHelpShown(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
