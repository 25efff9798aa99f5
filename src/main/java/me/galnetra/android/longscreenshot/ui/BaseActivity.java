package me.galnetra.android.longscreenshot.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import me.galnetra.android.longscreenshot.App;

/**
 * Screens that report to analytics share this: the activity as a Context and the app's tracker.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mTracker = ((App) getApplication()).getTracker();
    }
}
