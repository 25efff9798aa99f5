/*
 * Lets the user draw filled rectangles over a long screenshot and saves the result. The image path
 * arrives as the "EXTRA_PATHS" intent extra and is shown in a DrawImageView fixed at scale 1.0.
 * Back, the toolbar home button and save-and-close all go through onBackPressed, which asks before
 * leaving only when the view reports changes. SaveImageTask rebuilds the image slice by slice,
 * paints each slice's rectangles and stitches the slices back together. It then writes a PNG,
 * triggers a media scan and returns the saved path as the "path" result extra.
 */
package me.galnetra.android.longscreenshot.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.longscreenshot.algorithm.ImageStitcher;
import me.galnetra.android.longscreenshot.colorpicker.ColorPickerDialog;
import me.galnetra.android.longscreenshot.helper.ColorUtils;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

public class EditActivity extends BaseActivity {
    @Bind(R.id.sampling_image) DrawImageView mDrawImageView;
    @Bind(R.id.toolbar) Toolbar mToolbar;
    @Bind(R.id.saving_overlay) View mSaving;

    private int[] paletteColors;
    /**
     * Set once in onCreate, so every save-as-new-file in one session of this activity builds the
     * same file name.
     */
    private long startTime;

    String imagePath;
    int selectedColor;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        context = this;

        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        imagePath = getIntent().getStringExtra("EXTRA_PATHS");
        mDrawImageView.setImage(ImageSource.uri(imagePath));
        mDrawImageView.setDebug(false);
        mDrawImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
        // Zoom is off and min and max scale are both 1.0, so the view never rescales; this lets
        // rectangle coordinates from it be painted straight onto bitmap pixels in SaveImageTask.
        mDrawImageView.setZoomEnabled(false);
        mDrawImageView.setMaxScale(1.0f);
        mDrawImageView.setMinScale(1.0f);

        startTime = System.currentTimeMillis();

        paletteColors = ColorUtils.getDefaultColors(this);
        selectedColor = PrefUtils.getDrawColor(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_edit,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items still fall through to the superclass result rather than returning true.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_undo:
                mDrawImageView.undo();
                break;
            case R.id.action_pick_color:
                showColorPicker();
                break;
            // Saving is not started here; it happens only if the user confirms in the dialog
            // raised by onBackPressed.
            case R.id.action_save_close:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    final void showSavingOverlay() {
        mSaving.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the view's rectangle list as its single argument, writes the edited image on a
     * background thread, and closes the activity with the saved path on success.
     */
    class SaveImageTask extends AsyncTask<List<DrawImageView.DrawRect>, Void, String> {

        private Context context;

        SaveImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(List<DrawImageView.DrawRect>... params) {
            if (params.length < 1) {
                throw new IllegalArgumentException("List<DrawRect should not be empty");
            }
            List<DrawImageView.DrawRect> tempList = params[0];
            // The full image is split into slices of this height, so no single working bitmap is
            // taller than one slice.
            int height = DisplayUtils.getSliceHeight();
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            int imgHeight = bitmap.getHeight();
            // For a 2500 px image and 1000 px slices, pieces = ceil(2.5) = 3: rows 0–999,
            // 1000–1999, and a final 500 px slice from 2000.
            int pieces = (int) Math.ceil((float) imgHeight / height);
            int offsetY = 0;
            List<Bitmap> bitmapList = new ArrayList<>();
            for (int i = 0; i < pieces; i++) {
                // Math.min shortens the last slice to the rows that remain, so the crop never runs
                // past the image bottom.
                Bitmap oldBitmap = Bitmap.createBitmap(bitmap, 0, offsetY, bitmap.getWidth(), Math.min(imgHeight - offsetY, height));

                // The cropped slice is copied into a new bitmap before a Canvas is put on it,
                // because a Canvas needs a mutable bitmap and a cropped one is immutable.
                Bitmap newBitmap = copyBitmapThroughFile(EditActivity.this.context, oldBitmap);
                if (newBitmap == null) {
                    // The copy failed, for example on a full cache: the save fails.
                    return null;
                }

                Canvas canvas = new Canvas(newBitmap);
                for (DrawImageView.DrawRect drawRect : tempList) {
                    // A rectangle is painted on every slice that its rows, height/2 above and
                    // below centerY, overlap, both in full-image rows.
                    if ((int) drawRect.centerY + drawRect.height / 2 > offsetY && (int) drawRect.centerY - drawRect.height / 2 < newBitmap.getHeight() + offsetY) {

                        Paint paint = new Paint();
                        paint.setColor(drawRect.color);
                        // Converts to slice-local rows: a rectangle centred at 1300 on the slice
                        // starting at 1000 is drawn centred at 300, extending height/2 above and
                        // below.
                        int top = (int) (drawRect.centerY - offsetY);
                        canvas.drawRect(drawRect.left, top - drawRect.height / 2, drawRect.right, drawRect.height / 2 + top, paint);
                    }
                }
                bitmapList.add(newBitmap);
                // Advancing by the actual slice height keeps offsetY equal to the next slice's
                // first row, including after the shorter last slice.
                offsetY += newBitmap.getHeight();
            }
            Bitmap longBitmap = ImageStitcher.stitch(bitmapList);
            bitmap.recycle();
            FileOutputStream fos = null;
            String savePath = null;
            try {
                // With save-as-new-file on, "shot.png" becomes "shot-<startTime>.png"; a path
                // without ".png" is left unchanged and so overwrites the original.
                if(PrefUtils.isKeepAfterEdit(context)) {
                    savePath = imagePath.replace(".png", "-" + startTime + ".png");
                } else {
                    savePath = imagePath;
                }

                File imageFile = new File(savePath);
                fos = new FileOutputStream(imageFile);
                if (!longBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    return null;
                }

                // update to media store
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(imageFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A null path tells onPostExecute the save failed, so the activity stays open.
                savePath = null;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return savePath;
        }

        @Override
        protected void onPostExecute(String s) {
            // Only a successful save sets RESULT_OK with the "path" extra and finishes; on failure
            // the saving overlay is taken down and the failure shown.
            if (s != null && context != null) {
                Intent intent = new Intent();
                intent.putExtra("path", s);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                mSaving.setVisibility(View.GONE);
                Toast.makeText(context, getString(R.string.save_result_error, imagePath), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(s);
        }

    }

    /**
     * Returns a mutable copy of the bitmap with the same size and config, or null on any error,
     * and always recycles the input on success. The pixels pass through a memory-mapped temp file
     * in the cache directory, and the source is recycled before the copy is allocated. As a
     * result, only one of the two bitmaps holds pixel memory at a time.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap copyBitmapThroughFile(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        File cacheDir = context.getCacheDir();
        File tempFile = null;
        RandomAccessFile tempAccessFile = null;
        Bitmap newBitmap = null;
        try {
            tempFile = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);
            tempFile.deleteOnExit();
            tempAccessFile = new RandomAccessFile(tempFile, "rw");
            FileChannel channel = tempAccessFile.getChannel();
            // The mapping is rowBytes × height bytes, exactly the size copyPixelsToBuffer writes
            // for this bitmap.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes()
                    * height);
            bitmap.copyPixelsToBuffer(buffer);
            bitmap.recycle();
            newBitmap = Bitmap.createBitmap(width, height, config);
            // The buffer must be rewound, because the previous copy left its position at the end
            // and copyPixelsFromBuffer reads from the current position.
            buffer.position(0);
            newBitmap.copyPixelsFromBuffer(buffer);
            channel.close();
            tempAccessFile.close();
            tempFile.delete();
        } catch (Exception e) {
            return null;
        } finally {
            // Closes and deletes the temp file again on the error path, where the close and delete
            // inside try were skipped; closing the file also closes its channel.
            try {
                if (tempAccessFile != null)
                    tempAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tempFile != null)
                tempFile.delete();
        }
        return newBitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("EditActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        if (mSaving.getVisibility() == View.VISIBLE) {
            // A save is running; it finishes the activity itself.
            return;
        }
        // Without changes the activity just closes. Otherwise the user chooses between
        // SaveConfirmListener and DiscardListener, both built with this activity.
        if(mDrawImageView.hasChanges()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.edit_save_title)
                    .setMessage(R.string.edit_save_message)
                    .setPositiveButton(R.string.button_yes, new SaveConfirmListener(this))
                    .setNegativeButton(R.string.button_no, new DiscardListener(this))
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    void showColorPicker() {
        // The dialog opens with the theme palette and the stored selected colour preselected; the
        // picked colour is handled by ColorPickedListener.
        ColorPickerDialog colorCal = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                paletteColors,
                selectedColor,
                5, DisplayUtils.isLargeScreen(this) ? 1 : 2);

        colorCal.setOnColorSelectedListener(new ColorPickedListener(this));
        colorCal.show(getFragmentManager(), "cal");
    }
}
