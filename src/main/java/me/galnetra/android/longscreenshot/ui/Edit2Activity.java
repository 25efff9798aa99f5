/*
 * Lets the user mark up a saved screenshot with mosaic, blur, solid colour boxes or arrows, and
 * writes the result to a PNG when they leave. The bound LargeEditImageView handles drawing and
 * keeps the list of edits. This activity only picks the draw type and colour, then handles undo
 * and the save-or-discard choice. When the user chooses to save, the activity copies the view's
 * sample size, scaled-down blur and mosaic bitmaps and arrow settings into fields on the UI
 * thread. SaveImageTask then redraws every edit onto a full-size decode of the file in the
 * background. It returns the saved path to the caller through the activity result.
 */
package me.galnetra.android.longscreenshot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import me.galnetra.android.longscreenshot.colorpicker.ColorPickerDialog;
import me.galnetra.android.longscreenshot.colorpicker.ColorSwatch;
import me.galnetra.android.longscreenshot.helper.ColorUtils;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.longscreenshot.ui.edit.LargeEditImageView;
import me.galnetra.android.stitchcraft.free.R;

/**
 * The fields below the bound views hold UI state, plus the snapshot that SaveImageTask reads from
 * its background thread.
 */
public class Edit2Activity extends BaseActivity implements View.OnClickListener {
    @Bind(R.id.edit_image)
    LargeEditImageView mEditImageView;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.type_selector)
    TextView mTypeSelector;

    @Bind(R.id.choose_color)
    View mChooseColor;

    @Bind(R.id.saving_overlay)
    View mSaving;

    @Bind(R.id.first_time_overlay)
    View mFirstTimeOverlay;

    @Bind(R.id.choose_color_wrap)
    View mChooseColorWrap;

    @Bind(R.id.loading)
    ProgressBar mLoading;

    /**
     * These option rows live inside the type popup's layout, so initTypePopup looks them up rather
     * than the view binder.
     */
    LinearLayout mMosaicOption;

    LinearLayout mBlurOption;

    private String mImagePath;

    private PopupWindow mTypePopup;

    private int[] mColorPalette;

    /**
     * Holds the same colour as the stored preference; it seeds the colour picker's selection and
     * the swatch background.
     */
    private int mCurrentColor;

    /**
     * Set once per activity instance, so every save in one session that keeps the original writes
     * to the same suffixed file name.
     */
    private long mStartTime;
    private LinearLayout mColorOption;
    private LinearLayout mArrowOption;
    /**
     * These six fields are filled only in the save dialog's positive handler, just before the task
     * starts, so the task never reads them unset.
     */
    private int mSampleSize;
    private Bitmap mBluredBitmap;
    private Bitmap mMosaicBitmap;
    private Paint mArrowPaint;
    private float mArrowStroke;
    private double mArrowSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit2);

        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        // The same path is what the edit view loads, what saveImage decodes as the base image, and
        // what it may overwrite.
        mImagePath = getIntent().getStringExtra("EXTRA_PATHS");

        mEditImageView.setImagePath(mImagePath);
        mEditImageView.setOnLoadFinishListener(new LargeEditImageView.OnLoadFinishListener() {
            @Override
            public void onLoaded() {
                // The progress spinner stays visible until the edit view reports that its image
                // has loaded.
                mLoading.setVisibility(View.GONE);
            }
        });

        mTypeSelector.setOnClickListener(this);
        // The selector starts out labelled as blur, the same as the blur branch of onClick.
        mTypeSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blur_on_black_24dp, 0, 0, 0);
        mTypeSelector.setText(R.string.type_blur);

        initTypePopup();

        if (PrefUtils.isFirstTimeEdit(mContext)) {
            // The hint overlay shows on every launch until it is tapped once, because the tap
            // stores the flag that turns this branch off.
            mFirstTimeOverlay.setVisibility(View.VISIBLE);
            mFirstTimeOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFirstTimeOverlay.setVisibility(View.GONE);
                    PrefUtils.setFirstTimeEdit(mContext, false);
                }
            });
        }
        mColorPalette = ColorUtils.getDefaultColors(this);
        // Restores the last picked colour, so the swatch matches what was chosen in an earlier
        // session.
        mCurrentColor = PrefUtils.getDrawColor(this);
        mChooseColor.setBackgroundColor(mCurrentColor);

        mStartTime = System.currentTimeMillis();
    }

    void showTypePopup() {
        // Drops the popup under the selector, moved 15dp up so that it overlaps the selector
        // slightly.
        mTypePopup.showAsDropDown(mTypeSelector, 0, (int) DisplayUtils.dpToPx(-15));
    }

    private void initTypePopup() {
        View popup = View.inflate(this, R.layout.pop_window_type, null);
        mMosaicOption = (LinearLayout) popup.findViewById(R.id.mosaic);
        mBlurOption = (LinearLayout) popup.findViewById(R.id.blur);
        mColorOption = (LinearLayout) popup.findViewById(R.id.color);
        mArrowOption = (LinearLayout) popup.findViewById(R.id.arrow);

        // Fixed size of 140 by 224 dp, sized for the four type rows in pop_window_type.
        mTypePopup = new PopupWindow(popup, (int) DisplayUtils.dpToPx(140), (int) DisplayUtils.dpToPx(224));
        // Being focusable lets the popup receive back presses. An empty background drawable is set
        // because PopupWindow on older platforms dismisses on an outside touch only when it has a
        // background.
        mTypePopup.setFocusable(true);
        mTypePopup.setBackgroundDrawable(new BitmapDrawable());

        mMosaicOption.setOnClickListener(this);
        mBlurOption.setOnClickListener(this);
        mColorOption.setOnClickListener(this);
        mArrowOption.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_edit2, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_undo:
                // undo() returns false when there is nothing to undo, and only that case shows the
                // toast.
                boolean undone = mEditImageView.undo();
                if (!undone) {
                    Toast.makeText(mContext, R.string.cannot_undo, Toast.LENGTH_SHORT).show();
                }
                break;
            // Save-and-close goes through the same path as back, so it also shows the save dialog
            // only when there are edits.
            case R.id.action_save_close:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mSaving.getVisibility() == View.VISIBLE) {
            // A save is running; it finishes the activity itself.
            return;
        }
        // canUndo doubles as the "has edits" test: with no edits the activity closes at once and
        // nothing is written.
        if (mEditImageView.canUndo()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.edit_save_title)
                    .setMessage(R.string.edit_save_message)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showSavingOverlay();

                            // Copies what the task needs from the view while still on the UI
                            // thread, since doInBackground cannot touch the view.
                            List<LargeEditImageView.DrawAction> actions = mEditImageView.getEditDrawActionList();
                            mSampleSize = mEditImageView.getSampleSize();
                            mBluredBitmap = mEditImageView.getBluredScaledDownBitmap();
                            mMosaicBitmap = mEditImageView.getMosaicScaledDownBitmap();

                            mArrowPaint = mEditImageView.getArrowPaint();
                            mArrowStroke = mEditImageView.getArrowStroke();
                            mArrowSize = mEditImageView.getArrowSize();

                            // Runs the save in the background. The overlay shown just above stays
                            // up while the file is decoded, redrawn and written.
                            new SaveImageTask(mContext).execute(actions);
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Calls the superclass directly; calling this class's onBackPressed
                            // would test canUndo again and reopen the same dialog.
                            Edit2Activity.super.onBackPressed();
                        }
                    });
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    private void showSavingOverlay() {
        mSaving.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to the analytics tracker on every resume, not only on first
        // creation.
        mTracker.setScreenName("Edit2Activity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @OnClick(R.id.choose_color)
    void showColorChooser() {
        int columnNum;
        // Large screens get one column and others two; the value is passed straight to
        // ColorPickerDialog.
        if (DisplayUtils.isLargeScreen(this)) {
            columnNum = 1;
        } else {
            columnNum = 2;
        }
        ColorPickerDialog picker = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                mColorPalette, mCurrentColor, 5, columnNum);

        picker.setOnColorSelectedListener(new ColorSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                mCurrentColor = color;
                mEditImageView.setCurrentDrawColor(mCurrentColor);
                mChooseColor.setBackgroundColor(color);
                // Storing the colour lets onCreate restore it the next time the editor opens.
                PrefUtils.setDrawColor(mContext, mCurrentColor);
            }
        });
        picker.show(getFragmentManager(), "cal");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.type_selector:
                showTypePopup();
                break;
            case R.id.mosaic:
                mTypeSelector.setText(R.string.type_mosaic);
                mEditImageView.setCurrentDrawType(LargeEditImageView.DrawAction.DRAW_TYPE_MOSAIC);
                mTypeSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gradient_black_24dp, 0, 0, 0);
                mTypePopup.dismiss();
                // The colour chooser is hidden for mosaic and blur, because saveImage draws those
                // types from the prepared bitmaps and ignores the action's colour.
                mChooseColorWrap.setVisibility(View.GONE);
                break;
            case R.id.blur:
                mTypeSelector.setText(R.string.type_blur);
                mEditImageView.setCurrentDrawType(LargeEditImageView.DrawAction.DRAW_TYPE_BLUR);
                mTypeSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blur_on_black_24dp, 0, 0, 0);
                mTypePopup.dismiss();
                mChooseColorWrap.setVisibility(View.GONE);
                break;
            case R.id.color:
                mTypeSelector.setText(R.string.type_color);
                mEditImageView.setCurrentDrawType(LargeEditImageView.DrawAction.DRAW_TYPE_FILL);
                mTypeSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_palette_black_16dp, 0, 0, 0);
                mTypePopup.dismiss();
                // Colour boxes and arrows are the two types whose saved drawing uses the action's
                // colour, so only they show the chooser.
                mChooseColorWrap.setVisibility(View.VISIBLE);
                break;
            case R.id.arrow:
                mTypeSelector.setText(R.string.type_arrow);
                mEditImageView.setCurrentDrawType(LargeEditImageView.DrawAction.DRAW_TYPE_ARROW);
                mTypeSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_made_black_16dp, 0, 0, 0);
                mTypePopup.dismiss();
                mChooseColorWrap.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * An async task for saving the edited image.
     */
    private class SaveImageTask extends AsyncTask<List<LargeEditImageView.DrawAction>, Void, String> {
        /**
         * Shadows the activity's own context field. Inside the task it is used for the
         * keep-after-edit preference and the null check before finishing.
         */
        private Context mContext;

        SaveImageTask(Context context) {
            mContext = context;
        }

        @SafeVarargs
        protected final String saveImage(List<LargeEditImageView.DrawAction>... drawActions) {
            // Only the first list passed to execute is drawn; any further lists are ignored.
            if (drawActions.length < 1) {
                throw new IllegalArgumentException("List<DrawRect should not be empty");
            }

            FileOutputStream out = null;
            List<LargeEditImageView.DrawAction> editList = drawActions[0];
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reading the bounds alone gives the full width and height without decoding pixels, so
            // the blank result can be sized to match the file.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mImagePath, options);

            // create a new bitmap of the same size as the original image
            Bitmap result = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(result);
            // The full original is drawn as the base layer. The RGB_565 result has no alpha
            // channel, so any transparency in the source is not kept.
            Bitmap orgin = BitmapFactory.decodeFile(mImagePath);
            canvas.drawBitmap(orgin, 0, 0, null);

            Rect src = new Rect();
            RectF dst = new RectF();
            Paint paint = new Paint();

            // draw change on bitmap
            for (int i = 0; i < editList.size(); ++i) {
                LargeEditImageView.DrawAction editAction = editList.get(i);

                // skip non-arrow actions that are smaller than the sample size
                if (editAction.type != LargeEditImageView.DrawAction.DRAW_TYPE_ARROW &&
                        (Math.abs(editAction.startX - editAction.endX) < mSampleSize
                                || Math.abs(editAction.startY - editAction.endY) < mSampleSize)) {
                    // A box narrower or shorter than the sample size could map to a zero-width or
                    // zero-height source area in the scaled-down bitmaps. Colour boxes are
                    // filtered by the same test even though they do not use src.
                    continue;
                }

                // src is in scaled-down bitmap pixels and dst in full image pixels. For example,
                // with left 0, top 100, startX 10, endX 50, startY 20, endY 80 and sample size 4,
                // dst is (10,120)-(50,180) and src is left 2, top 30, right 12, bottom 45, with
                // 12.5 cut down to 12.
                src.top = (int) (Math.min(editAction.top + editAction.endY, editAction.top + editAction.startY) / mSampleSize);
                src.bottom = (int) (Math.max(editAction.top + editAction.endY, editAction.top + editAction.startY) / mSampleSize);
                src.left = (int) (Math.min(editAction.left + editAction.endX, editAction.left + editAction.startX) / mSampleSize);
                src.right = (int) (Math.max(editAction.left + editAction.endX, editAction.left + editAction.startX) / mSampleSize);
                // Min and max let an edit be dragged in any direction and still give a rectangle
                // with left at most right and top at most bottom.
                dst.top = editAction.top + Math.min(editAction.startY, editAction.endY);
                dst.bottom = editAction.top + Math.max(editAction.startY, editAction.endY);
                dst.left = editAction.left + Math.min(editAction.startX, editAction.endX);
                dst.right = editAction.left + Math.max(editAction.startX, editAction.endX);

                switch (editAction.type) {
                    case LargeEditImageView.DrawAction.DRAW_TYPE_MOSAIC:
                        // Stretching the small mosaic or blur crop back to full size over dst is
                        // what lays the effect over the original pixels.
                        canvas.drawBitmap(mMosaicBitmap, src, dst, null);
                        break;
                    case LargeEditImageView.DrawAction.DRAW_TYPE_BLUR:
                        canvas.drawBitmap(mBluredBitmap, src, dst, null);
                        break;
                    case LargeEditImageView.DrawAction.DRAW_TYPE_FILL:
                        paint.setColor(editAction.color);
                        canvas.drawRect(dst, paint);
                        break;
                    case LargeEditImageView.DrawAction.DRAW_TYPE_ARROW:
                        // Arrows ignore src and dst and use the raw start and end points, so the
                        // direction of the drag is kept.
                        drawArrow(canvas, editAction);
                }
            }
            // The original is needed only as the base layer, so its pixel memory is freed before
            // the write.
            orgin.recycle();

            String path;
            try {
                // When the original is kept, every ".png" in the path gets the start time added,
                // so "/d/a.png" with start time 1234 becomes "/d/a-1234.png". A path with no
                // ".png" comes back unchanged, and the original is written over.
                if (PrefUtils.isKeepAfterEdit(mContext)) {
                    path = mImagePath.replace(".png", "-" + mStartTime + ".png");
                } else {
                    path = mImagePath;
                }
                File file = new File(path);
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 does not change the output. A failed
                // write is a failed save.
                if (!result.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return null;
                }

                // notify the media scanner
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A null path makes onSaveFinished skip the result and finish, so the activity
                // stays open and says that the save failed.
                return null;
            } finally {
                try {
                    if (out != null) {
                        // Closing happens in finally, so the stream is also released when opening
                        // or writing fails.
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return path;
        }

        private void drawArrow(Canvas canvas, LargeEditImageView.DrawAction editAction) {
            // Shifts the action's start and end points by its left and top offsets, the same shift
            // the box types apply in saveImage.
            float startX = editAction.left + editAction.startX;
            float startY = editAction.top + editAction.startY;
            float endX = editAction.left + editAction.endX;
            float endY = editAction.top + editAction.endY;

            mArrowPaint.setColor(editAction.color);
            mArrowPaint.setStrokeWidth(mArrowStroke);
            // atan2 gives the shaft's direction in radians from the drag's dx and dy, with the
            // correct sign in all four quadrants.
            double slopy = Math.atan2((endY - startY), (endX - startX));

            double angle = Math.toRadians(30d);
            Path path = new Path();
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            // Each head stroke runs mArrowSize back from the tip at 30 degrees either side of the
            // shaft. For a shaft from (0,0) to (100,0) with size 20, the strokes start at about
            // (82.7,10) and (82.7,-10).
            path.moveTo((float) (endX - mArrowSize * Math.cos(slopy - angle)), (float) (endY - mArrowSize * Math.sin(slopy - angle)));
            path.lineTo(endX, endY);
            path.lineTo((float) (endX - mArrowSize * Math.cos(slopy + angle)), (float) (endY - mArrowSize * Math.sin(slopy + angle)));
            canvas.drawPath(path, mArrowPaint);
        }

        @Override
        protected String doInBackground(List<LargeEditImageView.DrawAction>... drawActions) {
            // Runs on the AsyncTask worker thread, so everything saveImage reads comes from the
            // snapshot fields, not the view.
            return saveImage(drawActions);
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the UI thread, so onSaveFinished may set the result and finish
            // the activity.
            onSaveFinished(s);
        }

        protected void onSaveFinished(String path) {
            // Sends the written path back under "path" with RESULT_OK. A null path, from a failed
            // open or write, leaves the activity running without a result, with the saving overlay
            // taken down and the failure shown.
            if (path != null && mContext != null) {
                Intent intent = new Intent();
                intent.putExtra("path", path);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                mSaving.setVisibility(View.GONE);
                Toast.makeText(mContext, getString(R.string.save_result_error, mImagePath), Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(path);
        }
    }
}
