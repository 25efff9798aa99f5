/*
 * Lets the user reorder, remove and crop a list of images, then stitch them into one tall image.
 * Paths arrive in the starting intent. The inner adapter keeps four parallel lists (paths, crop
 * ranges, widths and heights), and every move, removal, undo and crop update must change all four
 * at the same index. Tapping a row opens CropImageActivity for a result, and the returned top and
 * bottom come back through onActivityResult into the adapter's crop ranges. Saving reads those
 * lists on an I/O thread, crops each file to a temp PNG through JNI, joins the crops vertically
 * and reports back on the main thread.
 */
package me.galnetra.android.longscreenshot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import me.galnetra.android.longscreenshot.algorithm.JNI;
import me.galnetra.android.longscreenshot.ui.a.ItemTouchAdapter;
import me.galnetra.android.longscreenshot.ui.a.ItemTouchViewHolder;
import me.galnetra.android.longscreenshot.ui.a.SimpleItemTouchCallback;
import me.galnetra.android.longscreenshot.helper.FileUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ManuallyActivity extends BaseActivity {

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.coordinator_layout)
    CoordinatorLayout mCoordinatorLayout;
    @Bind(R.id.loading)
    FrameLayout mFrameLayout;

    ImageAdapter adapter;
    /**
     * Kept in a field so the undo action can scroll back to the restored row.
     */
    LinearLayoutManager layoutManager;
    private Context context;
    private ArrayList<String> paths;
    private Handler handler;
    /**
     * Held in a field so the undo click listener can reach its own Snackbar; each new dismissal
     * replaces it.
     */
    private Snackbar snackbar;
    private LayoutInflater inflater;
    private ItemTouchHelper touchHelper;
    /**
     * Seeded from the current time in onCreate and used only to add a random suffix to temp file
     * names.
     */
    private Random random;

    /**
     * Puts the paths under the "EXTRA_PATHS" key, which is the same key loadPaths reads back.
     */
    public static void start(Context context, ArrayList<String> paths) {
        Intent i = new Intent(context, ManuallyActivity.class);
        i.putStringArrayListExtra("EXTRA_PATHS", paths);
        context.startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_manually, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the two handled cases return true; any other item returns the
        // superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_save:
                saveImages();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manually);
        context = this;
        random = new Random(System.currentTimeMillis());
        handler = new Handler();
        inflater = LayoutInflater.from(this);
        // Binding must come before initRecyclerView, which uses mRecyclerView. initRecyclerView
        // must in turn come before loadPaths, which fills the adapter that initRecyclerView
        // creates.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        initRecyclerView();
        loadPaths();

        // The tips dialog keeps appearing until its click listener runs, because that listener is
        // the only place the first-time flag is cleared.
        if (PrefUtils.isFirstTimeManually(this)) {
            new AlertDialog.Builder(this).setTitle(R.string.tips).setMessage(R.string.drag_handler)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PrefUtils.setFirstTimeManually(ManuallyActivity.this, false);
                        }
                    }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used when a row is tapped; a cancelled crop leaves the
        // range unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int top = data.getIntExtra("EXTRA_TOP", 0);
            int bottom = data.getIntExtra("EXTRA_BOTTOM", 0);
            String path = data.getStringExtra("EXTRA_PATH");
            // The row is matched by path, not by position, so the result lands on the right row
            // even if the order changed. With duplicate paths, only the first match is updated.
            adapter.updateCropRange(path, top, bottom);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadPaths() {
        // A missing extra yields null, and setImagePaths then leaves the list empty.
        paths = getIntent().getStringArrayListExtra("EXTRA_PATHS");
        onPathsLoaded(paths);
        adapter.setImagePaths(paths);
    }

    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new ImageAdapter();
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new SpacingItemDecoration(16));
        // The callback is given the adapter, which implements ItemTouchAdapter's onItemMove and
        // onItemDismiss.
        SimpleItemTouchCallback callback = new SimpleItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mRecyclerView);
    }

    private void onPathsLoaded(ArrayList<String> paths) {

    }

    private void refreshItemDecorations() {
        // Runs 300 ms later on the handler created in onCreate, after the pending remove or insert
        // has been posted to the list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.invalidateItemDecorations();
            }
        }, 300);
    }

    private void saveImages() {
        // The loading overlay stays visible until either the success callback or the error
        // callback hides it.
        mFrameLayout.setVisibility(View.VISIBLE);
        // The work inside call runs on the I/O scheduler, and both callbacks are delivered on the
        // main thread, where views may be touched.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                List<String> cPaths = adapter.paths;
                List<Pair<Integer, Integer>> ranges = adapter.cropRanges;
                // A null or empty list fails at once with an error, and nothing is written.
                if (cPaths == null || cPaths.size() == 0) {
                    subscriber.onError(new IllegalStateException("Can not save!"));
                    return;
                }
                ArrayList<String> cropPaths = new ArrayList<>(adapter.paths.size());

                // Step 1. crop down each image
                for (int i = 0; i < cPaths.size(); i++) {
                    try {
                        // The full bitmap is decoded only to learn its height and is then
                        // recycled; JNI.crop does the actual cropping from the file path.
                        Bitmap bitmap = Picasso.with(context)
                                .load(new File(cPaths.get(i))).get();
                        // A bottom of -1 means crop to the end. For a 1920 px tall image with top
                        // 300, h = 1920 - 300 = 1620. With bottom 1500 instead, h = 1500 - 300 =
                        // 1200.
                        int h = ranges.get(i).second == -1 ? bitmap.getHeight() - ranges.get(i).first :
                                (ranges.get(i).second - ranges.get(i).first);
                        bitmap.recycle();
                        String path = createOutputPath();
                        JNI.crop(cPaths.get(i), ranges.get(i).first, h, path);
                        cropPaths.add(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any failed load ends the whole save with an error, and no joined image
                        // is produced.
                        subscriber.onError(e);
                        return;
                    }
                }
                // Step2. join all these images
                String out = FileUtils.createImagePath(context);
                String[] inputStr = new String[cropPaths.size()];
                cropPaths.toArray(inputStr);

                // Widths are passed in the same order as the cropped files, because onItemMove and
                // onItemDismiss keep all the lists in step.
                int[] w = new int[adapter.widths.size()];
                for (int i = 0; i < adapter.widths.size(); i++) {
                    w[i] = adapter.widths.get(i);
                }
                JNI.joinVertically(inputStr, w, out);
                // The media scanner broadcast lets gallery apps see the new file.
                sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(out))
                        ));

                // step3. done!
                subscriber.onNext(out);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(final String s) {
                        mFrameLayout.setVisibility(View.GONE);
                        Snackbar.make(mCoordinatorLayout, R.string.save_success, Snackbar.LENGTH_LONG)
                                .setAction(R.string.view, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opening the result also closes this screen.
                                        ViewImageActivity.startWithAdOption(context, s, true);
                                        ManuallyActivity.this.finish();
                                    }
                                }).show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mFrameLayout.setVisibility(View.GONE);
                        // Errors are logged to Crashlytics and printed; no message is shown to the
                        // user.
                        Crashlytics.logException(throwable);
                        throwable.printStackTrace();
                    }
                });
    }

    private String createOutputPath() {
        File dir = FileUtils.getTempDir(context);
        dir.mkdirs();
        // The millisecond time and the random number are concatenated directly. For example, a
        // time of 1000 and a random value of 42 give "tmp_100042.png".
        String name = "tmp_" + new Date().getTime() + random.nextInt(10000000) + ".png";
        return dir.getAbsolutePath() + File.separator + name;
    }

    /**
     * All four lists are indexed by row position and must stay the same length. The removed*
     * fields hold only the most recent dismissal, so a second dismissal overwrites the first one's
     * undo data.
     */
    private class ImageAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

        ArrayList<String> paths;
        ArrayList<Pair<Integer, Integer>> cropRanges;
        ArrayList<Integer> widths;
        ArrayList<Integer> heights;
        private String removedPath;
        private int removedPosition;
        private Pair<Integer, Integer> removedCropRange;
        private Integer removedWidth;
        private Integer removedHeight;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.manually_image_item, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ImageViewHolder) {
                ImageViewHolder iHolder = (ImageViewHolder) holder;
                Picasso.with(context)
                        .load(new File(paths.get(position)))
                        .placeholder(R.drawable.grey_bg).resizeDimen(R.dimen.manually_list_width, R.dimen.zero_dp)
                        .into(iHolder.mImageView);
                // adjust crop range
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                        iHolder.mImageView.getLayoutParams();
                Pair<Integer, Integer> crop = cropRanges.get(position);
                // Rows are manually_list_width pixels wide, so crop offsets in source pixels are
                // scaled by that width divided by the image width.
                int width = getResources().getDimensionPixelSize(R.dimen.manually_list_width);

                // A top of 0 or less shows the image from its first row.
                if (crop.first <= 0) {
                    params.topMargin = 0;
                } else {
                    // Example: with a row width of 360, an image width of 1080 and a top of 300,
                    // the margin is -(300 * 360 / 1080) = -100.
                    params.topMargin = -(int) ((crop.first * 1.0 * width) / widths.get(position));
                }
                // Bottom values of 0 or less, including the -1 default, show the image down to its
                // end.
                if (crop.second <= 0) {
                    params.bottomMargin = 0;
                } else {
                    // Example: with a height of 1920, a bottom of 1620, a row width of 360 and an
                    // image width of 1080, the margin is -((1920 - 1620) * 360 / 1080) = -100.
                    params.bottomMargin =
                            -(int) ((width * ((heights.get(position) -
                                    crop.second) * 1.0)) / widths.get(position));
                }
                iHolder.mImageView.setLayoutParams(params);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time, because the position passed to
                        // onBindViewHolder goes stale after drags and removals.
                        final int adapterPosition = holder.getAdapterPosition();
                        Intent i = new Intent(context, CropImageActivity.class);
                        i.putExtra("EXTRA_PATH", paths.get(adapterPosition));
                        i.putExtra("EXTRA_TOP", cropRanges.get(adapterPosition).first);
                        i.putExtra("EXTRA_BOTTOM", cropRanges.get(adapterPosition).second);
                        // Every row except the first also sends the previous image and its crop
                        // range.
                        if (adapterPosition >= 1) {
                            i.putExtra("EXTRA_PRE", paths.get(adapterPosition - 1));
                            i.putExtra("EXTRA_PRE_CROP_TOP", cropRanges.get(adapterPosition - 1).first);
                            i.putExtra("EXTRA_PRE_CROP_BOTTOM",
                                    cropRanges.get(adapterPosition - 1).second);
                        }
                        startActivityForResult(i, 1);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Returns 0 until setImagePaths has been given a non-null list.
            return paths == null ? 0 : paths.size();
        }

        public void setImagePaths(ArrayList<String> paths) {
            this.paths = paths;
            if (this.paths != null) {
                cropRanges = new ArrayList<>(paths.size());
                widths = new ArrayList<>(paths.size());
                heights = new ArrayList<>(paths.size());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the dimensions, without allocating pixel memory.
                options.inJustDecodeBounds = true;
                for (int i = 0; i < paths.size(); i++) {
                    int width, height;
                    try {
                        ExifInterface exif = new ExifInterface(paths.get(i));
                        width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                        height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                        // A missing EXIF size is reported as 0, which triggers the bounds decode
                        // instead.
                        if (width == 0 || height == 0) {
                            BitmapFactory.decodeFile(paths.get(i), options);
                            width = options.outWidth;
                            height = options.outHeight;
                        }
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // For 90° and 270° rotations the stored width and height are swapped. A
                        // 1920x1080 file is then recorded as 1080 wide and 1920 tall.
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                                || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            widths.add(height);
                            heights.add(width);
                        } else {
                            widths.add(width);
                            heights.add(height);
                        }
                        // (0, -1) is the default crop range and keeps the whole image.
                        cropRanges.add(new Pair<>(0, -1));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An image that can't be read is left out, so the four lists stay in step.
                        paths.remove(i--);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps all four lists together so a row's size and crop stay with its path.
            Collections.swap(paths, fromPosition, toPosition);
            Collections.swap(widths, fromPosition, toPosition);
            Collections.swap(heights, fromPosition, toPosition);
            Collections.swap(cropRanges, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            // Stores the removed entries and their position so the undo action can restore them.
            removedPath = paths.remove(position);
            removedCropRange = cropRanges.remove(position);
            removedWidth = widths.remove(position);
            removedHeight = heights.remove(position);
            removedPosition = position;
            notifyItemRemoved(position);
            refreshItemDecorations();
            snackbar = Snackbar.make(mCoordinatorLayout, "Removed", Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Puts the saved entries back at their old index in every list, then
                            // refreshes the decorations the same way removal does.
                            paths.add(removedPosition, removedPath);
                            cropRanges.add(removedPosition, removedCropRange);
                            widths.add(removedPosition, removedWidth);
                            heights.add(removedPosition, removedHeight);
                            notifyItemInserted(removedPosition);
                            layoutManager.scrollToPosition(removedPosition);
                            refreshItemDecorations();
                            snackbar.dismiss();
                        }
                    });
            snackbar.show();
        }

        /**
         * Leaves everything unchanged if the list is null or the path is no longer present, for
         * example after the row was removed.
         */
        public void updateCropRange(String path, int top, int bottom) {
            if (paths != null) {
                for (int i = 0; i < paths.size(); i++) {
                    if (paths.get(i).equals(path)) {
                        cropRanges.set(i, new Pair<>(top, bottom));
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item-touch callbacks give visual feedback while a row is being dragged.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        @Bind(R.id.image)
        ImageView mImageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void onItemSelected() {
            // Flashes the background: grey at 0 ms, clear at 100, grey at 200, and clear again at
            // 300.
            itemView.setBackgroundColor(Color.LTGRAY);
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }, 100);
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemView.setBackgroundColor(Color.LTGRAY);
                }
            }, 200);
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }, 300);
        }

        @Override
        public void onItemClear() {
            // Clears the background in case the gesture ends before the flash sequence finishes.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
