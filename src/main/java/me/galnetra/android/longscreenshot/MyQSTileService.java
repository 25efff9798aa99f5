/*
 * Quick Settings tile service (API 24+) whose one action is to launch the capture-start activity.
 * The add, remove and stop callbacks only log. The tile is set to active each time the panel
 * starts listening.
 */
package me.galnetra.android.longscreenshot;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import me.galnetra.android.longscreenshot.ui.StartCaptureActivity;

@TargetApi(Build.VERSION_CODES.N)
public class MyQSTileService extends TileService {
    public MyQSTileService() {
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        Log.d("MyQSTileService", "onTileAdded: ");
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        Log.d("MyQSTileService", "onTileRemoved: ");
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Log.d("MyQSTileService", "onStartListening: ");
        // Guarded because getQsTile may return null when no tile is bound to this service.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        Log.d("MyQSTileService", "onStopListening: ");
    }

    @Override
    public void onClick() {
        super.onClick();
        Log.d("MyQSTileService", "onClick: ");

        // NEW_TASK is required because a service has no activity task to launch into;
        // startActivityAndCollapse also closes the Quick Settings shade.
        Intent intent = new Intent(this, StartCaptureActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}
