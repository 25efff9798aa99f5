/*
 * Runs stitch and save requests on the IntentService worker thread and reports the outcome through
 * EventBus. startStitch packs the paths into an intent. The save action joins them into one new
 * image file, and any other action runs a StitchTask over them. Nothing is posted when the intent
 * carries no paths.
 */
package me.galnetra.android.longscreenshot.algorithm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.longscreenshot.entity.SaveResultMessage;
import me.galnetra.android.longscreenshot.entity.StitchMessage;
import me.galnetra.android.longscreenshot.entity.WidthNotmatchMessage;
import me.galnetra.android.longscreenshot.helper.FileUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;

import org.greenrobot.eventbus.EventBus;

public class StitchIntentService extends IntentService {

	public static void startStitch(Context context, String action, List<String> paths) {
		Intent intent = new Intent(context, StitchIntentService.class);
		intent.setAction(action);
		intent.putStringArrayListExtra("EXTRA_PATHS", new ArrayList<>(paths));
		context.startService(intent);
	}

	/**
	 * Android needs a no-argument constructor to create the service.
	 */
	public StitchIntentService() {
		this("Stitch images");
	}

	public StitchIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("example.android.stitchcraft.free.ACTION_SAVE_RESULT".equals(intent.getAction())) {
			// Save
			ArrayList<String> paths = intent.getStringArrayListExtra("EXTRA_PATHS");
			if (paths != null) {
				String output = FileUtils.createImagePath(this);
				File imageFile = new File(output);
				// A return value of 0 means success; the new file is then sent to the media
				// scanner so it shows up in galleries.
				if (BaseStitcher.joinPaths(paths, output) == 0) {
                    // Save successfully
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
                    EventBus.getDefault().post(new SaveResultMessage(true, output));
                } else {
                    // Save failed
                    FirebaseCrash.report(new Throwable("保存失败"));
                    EventBus.getDefault().post(new SaveResultMessage(false, output));
                }
			}
		} else {
			// Stitch
			ArrayList<String> paths = intent.getStringArrayListExtra("EXTRA_PATHS");
			BaseStitcher task;
			if (paths != null) {
				StitchConfig config = new StitchConfig();
				config.mode = PrefUtils.getStitchOrientation(this);
				task = new StitchTask(this, paths);
				try {
					// The temp directory is cleared before run, since the task writes its crops
					// there.
					FileUtils.deleteRecursively(FileUtils.getTempDir(this));
					task.run();
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					// A width mismatch gets its own message and stops here; any other exception
					// falls through, and the missing or empty results then post a failure carrying
					// the original paths.
					if (e instanceof WidthNotMatchException) {
						Log.e("StitchIntentService", "Error when stitching: Picture width not match");
						EventBus.getDefault().post(new WidthNotmatchMessage());
						return;
					}
				}
				ArrayList<String> results = task.getResults();
				if (results == null || results.size() == 0) {
					EventBus.getDefault().post(new StitchMessage(paths, false));
				} else {
					EventBus.getDefault().post(new StitchMessage(results));
				}
			}
		}
	}
}
