package me.galnetra.android.longscreenshot.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.galnetra.android.longscreenshot.algorithm.StitchIntentService;
import me.galnetra.android.longscreenshot.entity.ImageDate;
import me.galnetra.android.longscreenshot.entity.ProgressMessage;
import me.galnetra.android.longscreenshot.entity.SaveResultMessage;
import me.galnetra.android.longscreenshot.entity.StitchMessage;
import me.galnetra.android.longscreenshot.entity.WidthNotmatchMessage;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

/**
 * The launcher: the screenshots on the device, newest first and grouped by day. Tapped images are
 * picked in order, for the automatic or the manual stitch.
 */
public class MainActivity extends AppCompatActivity {
    private static final int SPAN_COUNT = 3;

    private final List<ImageDate> images = new ArrayList<>();
    private final ArrayList<String> picked = new ArrayList<>();
    private ImageAdapter adapter;
    private ProgressBar progressBar;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The walkthrough opens the main screen again when it closes.
        if (!PrefUtils.isHelpShown(this)) {
            HelpActivity.start(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        progressBar = (ProgressBar) findViewById(R.id.progress);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(this, SPAN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return images.get(position).dateOnly ? SPAN_COUNT : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ImageAdapter();
        recyclerView.setAdapter(adapter);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    private void loadImages() {
        images.clear();
        picked.clear();
        File[] dirs = {
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots")};
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                    ImageDate image = new ImageDate(file.getAbsolutePath(), file.getName(), file.lastModified());
                    ImageDate day = new ImageDate(image.date);
                    if (!images.contains(day)) {
                        images.add(day);
                    }
                    images.add(image);
                }
            }
        }
        // ImageDate sorts a day's marker after that day's images, so newest first puts it on top.
        Collections.sort(images, Collections.reverseOrder());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_stitch:
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                StitchIntentService.startStitch(this, null, picked);
                return true;
            case R.id.action_manual:
                ManuallyActivity.start(this, new ArrayList<>(picked));
                return true;
            case R.id.action_capture:
                startActivity(new Intent(this, StartCaptureActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_help:
                HelpActivity.start(this);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(ProgressMessage message) {
        progressBar.setMax(message.mTotal);
        progressBar.setProgress(message.mProcessed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStitched(StitchMessage message) {
        if (message.mSuccess) {
            StitchIntentService.startStitch(this,
                    "example.android.stitchcraft.free.ACTION_SAVE_RESULT", message.mPaths);
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, R.string.stitch_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidthNotMatch(WidthNotmatchMessage message) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.width_not_match, Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaved(SaveResultMessage message) {
        progressBar.setVisibility(View.GONE);
        if (message.mSuccess) {
            ViewImageActivity.startWithAdOption(this, message.mPath, true);
        } else {
            Toast.makeText(this, getString(R.string.save_result_error, message.mPath),
                    Toast.LENGTH_LONG).show();
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return images.get(position).dateOnly ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.main_date_item : R.layout.main_image_item;
            return new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ImageDate image = images.get(position);
            if (image.dateOnly) {
                ((TextView) holder.itemView).setText(image.getWeekDate());
                return;
            }
            Picasso.with(MainActivity.this).load(new File(image.path)).fit().centerCrop()
                    .into((ImageView) holder.itemView.findViewById(R.id.image));
            int order = picked.indexOf(image.path);
            TextView orderView = (TextView) holder.itemView.findViewById(R.id.order);
            orderView.setText(order < 0 ? "" : String.valueOf(order + 1));
            orderView.setVisibility(order < 0 ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!picked.remove(image.path)) {
                        picked.add(image.path);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
