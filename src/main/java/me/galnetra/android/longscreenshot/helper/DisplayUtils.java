/*
 * Static helpers for screen metrics: dp-to-pixel conversion, system bar sizes read from framework
 * dimension resources, and screen width and height. Several helpers use App.instance, so they need
 * App.onCreate to have run first. The navigation bar result is memoized in a static field.
 */
package me.galnetra.android.longscreenshot.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;

import me.galnetra.android.longscreenshot.App;

public class DisplayUtils {

    /**
     * -1 means not yet computed; once set to 0, later calls return it without checking keys or
     * resources again.
     */
    public static int navigationBarHeight = -1;

    public static float dpToPx(float dp) {
        DisplayMetrics metrics = App.instance.getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline, so at 480 dpi, 10 dp gives 30 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int  getNavigationBarHeight(Context context) {
        if (navigationBarHeight != -1) {
            return navigationBarHeight;
        }
        // A permanent menu key or a hardware back key is taken to mean there is no on-screen bar,
        // and the result is 0.
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (hasMenuKey || hasBackKey) {
            // Do not need to add padding
            navigationBarHeight = 0;
            return 0;
        }


        Resources resources = context.getResources();
        int orientation = context.getResources().getConfiguration().orientation;
        int resourceId;
        // In landscape, large screens read the landscape height dimension while other screens read
        // the bar width dimension. Only zero results are stored in navigationBarHeight, so a found
        // size is looked up again on every call.
        if (isLargeScreen(context)) {
            resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                    ? "navigation_bar_height"
                    : "navigation_bar_height_landscape", "dimen", "android");
        }
        else {
            resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                    ? "navigation_bar_height"
                    : "navigation_bar_width", "dimen", "android");
        }
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }

        navigationBarHeight = 0;
        return 0;
    }
    public static boolean isLargeScreen(Context context) {
        // Masks the size bits of screenLayout and compares them against LARGE, so both large and
        // xlarge layouts count.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        Resources resources = context.getResources();
        // Looks up the framework status_bar_height dimension by name; the result stays 0 when the
        // resource is absent.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager)App.instance.getSystemService(Context.WINDOW_SERVICE);
        Point ptSize = new Point();

        // getSize reports the app's usable display area, which can leave out system decorations;
        // getRealScreenHeight gives the full panel height.
        wm.getDefaultDisplay().getSize(ptSize);
        return ptSize.x;
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager)App.instance.getSystemService(Context.WINDOW_SERVICE);
        Point ptSize = new Point();

        wm.getDefaultDisplay().getSize(ptSize);
        return ptSize.y;
    }

    /**
     * Long images are worked on in slices of one screen height.
     */
    public static int getSliceHeight() {
        return getScreenHeight();
    }

    public static int getRealScreenHeight(Context context) {
        int realHeight;

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)context.
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // From API 17, getRealMetrics gives the full height. Older versions call getRawHeight
        // through reflection and fall back to getMetrics if the call fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
            realHeight = metrics.heightPixels;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                display.getMetrics(metrics);
                realHeight = metrics.heightPixels;
            }
        }
        return realHeight;
    }

    public static int getDisplayWidth(Context context) {

        // A null context or a missing window service both yield the fixed fallback width of 321
        // px.
        if (context == null) {
            return 321;
        }

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 321;
        }
        return wm.getDefaultDisplay().getWidth();
    }
}
