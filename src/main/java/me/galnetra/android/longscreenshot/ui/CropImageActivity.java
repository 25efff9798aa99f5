package me.galnetra.android.longscreenshot.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import me.galnetra.android.stitchcraft.free.R;

/**
 * Crops one image of the manual stitch: the two bars move its top and bottom lines, and the kept
 * rows are shown below the end of the previous image's kept part, so the two can be lined up.
 * Done returns the range in image pixels; a bottom of -1 runs to the end.
 */
public class CropImageActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    private Bitmap bitmap;
    private String path;
    private SeekBar topBar;
    private SeekBar bottomBar;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        topBar = (SeekBar) findViewById(R.id.top_bar);
        bottomBar = (SeekBar) findViewById(R.id.bottom_bar);
        imageView = (ImageView) findViewById(R.id.image);

        Intent intent = getIntent();
        path = intent.getStringExtra("EXTRA_PATH");
        bitmap = BitmapFactory.decodeFile(path);
        int height = bitmap.getHeight();
        topBar.setMax(height - 1);
        bottomBar.setMax(height);
        topBar.setProgress(intent.getIntExtra("EXTRA_TOP", 0));
        int bottom = intent.getIntExtra("EXTRA_BOTTOM", -1);
        bottomBar.setProgress(bottom == -1 ? height : bottom);
        topBar.setOnSeekBarChangeListener(this);
        bottomBar.setOnSeekBarChangeListener(this);

        ImageView preView = (ImageView) findViewById(R.id.pre);
        String prePath = intent.getStringExtra("EXTRA_PRE");
        Bitmap pre = prePath == null ? null : BitmapFactory.decodeFile(prePath);
        if (pre != null) {
            int preBottom = intent.getIntExtra("EXTRA_PRE_CROP_BOTTOM", -1);
            if (preBottom == -1) {
                preBottom = pre.getHeight();
            }
            // The last rows of the previous image's kept part, a strip half as tall as it is wide.
            int rows = Math.min(preBottom - intent.getIntExtra("EXTRA_PRE_CROP_TOP", 0), pre.getWidth() / 2);
            preView.setImageBitmap(Bitmap.createBitmap(pre, 0, preBottom - rows, pre.getWidth(), rows));
        } else {
            preView.setVisibility(View.GONE);
        }
        showCrop();
    }

    private void showCrop() {
        int top = topBar.getProgress();
        imageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(),
                bottomBar.getProgress() - top));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The lines never cross: moving one past the other pushes the other along.
        if (seekBar == topBar && progress >= bottomBar.getProgress()) {
            bottomBar.setProgress(progress + 1);
        } else if (seekBar == bottomBar && progress <= topBar.getProgress()) {
            topBar.setProgress(Math.max(0, progress - 1));
            bottomBar.setProgress(topBar.getProgress() + 1);
        }
        showCrop();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop_image, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            int bottom = bottomBar.getProgress();
            Intent data = new Intent();
            data.putExtra("EXTRA_PATH", path);
            data.putExtra("EXTRA_TOP", topBar.getProgress());
            data.putExtra("EXTRA_BOTTOM", bottom == bitmap.getHeight() ? -1 : bottom);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
