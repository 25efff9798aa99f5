package me.galnetra.android.longscreenshot.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import me.galnetra.android.longscreenshot.scroll.CaptureService;
import me.galnetra.android.longscreenshot.scroll.ProjectionHelper;

/**
 * Asks the system for screen capture and hands the grant to the capture service. It shows nothing
 * of its own and always finishes.
 */
public class StartCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The floating buttons are overlay windows, which need the user's permission first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            finish();
            return;
        }
        ProjectionHelper.getInstance().requestScreenCapture(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8090 && resultCode == RESULT_OK) {
            ProjectionHelper.getInstance().startProjection(data);
            CaptureService.start(this);
        }
        finish();
    }
}
