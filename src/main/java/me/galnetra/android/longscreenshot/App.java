/*
 * Application subclass that starts Crashlytics crash reporting and stores itself in a static
 * instance for helpers that need a context. Outside LeakCanary's analyzer process, it also
 * installs leak detection and a global Picasso.
 */
package me.galnetra.android.longscreenshot;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;
import me.galnetra.android.stitchcraft.free.R;

public class App extends Application {
    private Tracker tracker;
    public static App instance;

    /**
     * Synchronized so that concurrent callers share one tracker, created lazily from the XML
     * tracker config on first use.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics manager = GoogleAnalytics.getInstance(this);
            tracker = manager.newTracker(R.xml.global_tracker);
        }

        tracker.c(true);

        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        instance = this;
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        }
    }
}
