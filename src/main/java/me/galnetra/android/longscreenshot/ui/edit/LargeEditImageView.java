/*
 * Shows a large image file through a movable viewport and records blur, mosaic, fill and arrow
 * marks drawn over it. When the image is still, the visible part is decoded at full resolution
 * with BitmapRegionDecoder. During a two-finger pan, a downsampled copy is drawn instead and the
 * decoded region is dropped. Blurred and mosaic versions of that copy are built on a computation
 * thread, and touch input is ignored until they are ready. Each mark is a DrawAction holding view
 * coordinates plus the viewport offset when it began, so it can be redrawn in place after later
 * pans.
 */
package me.galnetra.android.longscreenshot.ui.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.longscreenshot.editor.photosdk.blur.BlurFilter;
import me.galnetra.android.longscreenshot.editor.photosdk.mosaic.MosaicFilter;
import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LargeEditImageView extends View {

    /**
     * Shared by every region decode; RGB_565 uses two bytes per pixel and has no alpha.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Built in setImagePath; drawImage only decodes when it is non-null.
     */
    private BitmapRegionDecoder regionDecoder;
    private MultiTouchDetector gestureDetector;

    /**
     * The window of image pixels currently shown, kept as wide and tall as the view. Left is
     * negative when the image is narrower than the view, and bottom may run past the image end.
     */
    private volatile Rect viewport = new Rect();
    private Rect srcRect = new Rect();
    private RectF dstRectF = new RectF();
    private Rect tileRect = new Rect();

    private int imageWidth;
    private int imageHeight;

    private int backgroundColor;

    /**
     * The action begun by the latest ACTION_DOWN; moves extend it and a second finger removes it.
     */
    private DrawAction currentAction;
    private int currentDrawColor;
    /**
     * True while one finger draws. onMoveBegin sets it, and a second pointer or the end of a move
     * clears it.
     */
    private boolean isSingleTouch = false;
    private Paint fillPaint;


    private float arrowSize;
    private float arrowStroke;
    private Paint arrowPaint;
    private int arrowColor;

    private Path arrowPath;
    private float downX;
    private float downY;

    /**
     * Ratio between full image pixels and sampledBitmap pixels; mark rectangles are divided by it
     * to index the blurred and mosaic bitmaps.
     */
    private int sampleSize;
    private Bitmap sampledBitmap;

    private Bitmap blurredBitmap;
    private Bitmap mosaicBitmap;

    /**
     * Set during a two-finger move; it switches drawImage between the sampled bitmap and the
     * full-resolution region.
     */
    private boolean isPanning;
    /**
     * Full-resolution decode of the viewport, reused on every draw until a pan discards it.
     */
    private Bitmap regionBitmap;
    /**
     * Stays false until the background filters finish.
     */
    private boolean imageLoaded;

    /**
     * The theme's action bar height in pixels, used by clampVertical to add room below the image.
     */
    private int actionBarSize ;

    private int currentDrawType = DrawAction.DRAW_TYPE_BLUR;
    private List<DrawAction> editDrawActions;
    private String imagePath;


    public interface OnLoadFinishListener {
        void onLoaded();
    }

    public int getCurrentDrawType() {
        return currentDrawType;
    }

    public void setCurrentDrawType(int currentDrawType) {
        this.currentDrawType = currentDrawType;
    }

    /**
     * Sets up, in order, the region decoder, the image size from a bounds-only decode, the sample
     * size and the sampled bitmap, then starts the filters in the background.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        InputStream is = null;
        try {
            is = new FileInputStream(imagePath);
            regionDecoder = BitmapRegionDecoder.newInstance(is, false);
            BitmapFactory.Options boundOptions = new BitmapFactory.Options();
            boundOptions.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only width and height without allocating pixels; it is
            // turned off again before the real decode.
            BitmapFactory.decodeFile(imagePath, boundOptions);
            imageWidth = boundOptions.outWidth;
            imageHeight = boundOptions.outHeight;
            boundOptions.inJustDecodeBounds = false;
            int size = Math.max(imageWidth, imageHeight);
            // The sample size is at least 3, and larger for very long images. A 9000 px side gives
            // 9000 / 3 = 3000, which is under 4096, so 3; a 20000 px side gives 20000 / 4096 + 1 =
            // 5.
            if (size / 3 < 4096) {
                sampleSize = 3;
            } else {
                sampleSize = size / 4096 + 1;
            }
            boundOptions.inSampleSize = sampleSize;
            sampledBitmap = BitmapFactory.decodeFile(imagePath, boundOptions);
            // Blur and mosaic run on the computation scheduler, and the result is delivered on the
            // main thread, where imageLoaded and the listener are updated.
            Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    blurredBitmap = BlurFilter.blur(sampledBitmap, 12, false);
                    mosaicBitmap = MosaicFilter.mosaic(sampledBitmap);
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            imageLoaded = aBoolean;
                            if (loadFinishListener != null) {
                                loadFinishListener.onLoaded();
                            }
                        }
                    });
            // The image size changed, so layout is redone, which recomputes the viewport in
            // onMeasure, and the view is redrawn.
            requestLayout();
            invalidate();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the list object itself, which drawing and undo also use.
     */
    public List<DrawAction> getEditDrawActionList() {
        return editDrawActions;
    }

    private OnLoadFinishListener loadFinishListener;

    public LargeEditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Called from the constructor; sets up panning, the background color, the action list, the
     * action bar size and the paints.
     */
    public void initView() {
        gestureDetector = new MultiTouchDetector(getContext(),
                new MultiTouchDetector.MultiTouchListener() {

                    @Override
                    public boolean onMove(MultiTouchDetector detector) {
                        // Pan mode makes drawImage use the sampled bitmap until onMoveEnd.
                        isPanning = true;

                        int dx = (int) detector.getDeltaX();
                        int dy = (int) detector.getDeltaY();

                        // Each axis pans only when the image is larger than the view on it;
                        // subtracting the delta moves the image along with the fingers.
                        if (imageWidth > getWidth()) {
                            viewport.offset(
                                    -dx,
                                    0);
                            clampHorizontal();
                            invalidate();
                        }

                        if (imageHeight > getHeight()) {
                            viewport.offset(
                                    0,
                                    -dy);
                            clampVertical();
                            invalidate();
                        }
                        return true;
                    }

                    @Override
                    public void onMoveEnd(MultiTouchDetector detector) {
                        super.onMoveEnd(detector);
                        invalidate();
                        isPanning = false;
                        isSingleTouch = false;
                    }

                    @Override
                    public boolean onMoveBegin(MultiTouchDetector detector) {
                        // Only a move that starts with two pointers pans. Any other count marks a
                        // single-finger drawing gesture and refuses the move.
                        if (detector.previousEvent.getPointerCount() != 2) {
                            isSingleTouch = true;
                            return false;
                        }
                        isSingleTouch = false;
                        return true;
                    }
                });

        backgroundColor = ContextCompat.getColor(getContext(), R.color.common_bg);
        editDrawActions = new ArrayList<>();

        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // Resolves the theme dimension to pixels, or 0 if the attribute is missing.
        actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        initPaint();
    }

    private void initPaint() {
        currentDrawColor = PrefUtils.getDrawColor(getContext());
        fillPaint = new Paint();
        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowSize = DisplayUtils.dpToPx(15);
        arrowStroke = DisplayUtils.dpToPx(5);
        arrowPath = new Path();
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStrokeJoin(Paint.Join.MITER);
        arrowPaint.setStrokeCap(Paint.Cap.BUTT);
        arrowPaint.setStrokeWidth(arrowStroke);
        // drawArrow sets the color for each action, so this starting color is replaced before any
        // arrow is drawn.
        arrowPaint.setColor(arrowColor);
    }

    /**
     * Keeps the viewport inside 0 to imageWidth without changing its width. With imageWidth 1000
     * and a 400 px view, a right edge of 1100 becomes 1000 and left becomes 600.
     */
    private void clampHorizontal() {
        Rect viewport = this.viewport;
        int size = this.imageWidth;

        if (viewport.right > size) {
            viewport.right = size;
            viewport.left = size - getWidth();
        }
        if (viewport.left < 0) {
            viewport.left = 0;
            viewport.right = getWidth();
        }
    }

    private void clampVertical() {
        Rect viewport = this.viewport;
        int height = this.imageHeight;
        // The viewport may end this far below the last image row. With a 5000 px image, an extra
        // of 200 and an 1800 px view, bottom stops at 5200 and top at 3400.
        int extra = (int) (actionBarSize + DisplayUtils.dpToPx(30));
        if (viewport.bottom > height + extra) {
            viewport.bottom = height + extra;
            viewport.top = height + extra - getHeight();
        }
        if (viewport.top < 0) {
            viewport.top = 0;
            viewport.bottom = getHeight();
        }
    }

    public void setOnLoadFinishListener(
            OnLoadFinishListener listener) {
        loadFinishListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // Touches are swallowed until blur and mosaic are ready, since marks need those bitmaps to
        // draw.
        if (!imageLoaded) {
            return true;
        }

        // The detector sees each event before the switch, so any flag its listener sets is current
        // when the cases below read it.
        gestureDetector.handleTouch(touchEvent);

        final int action = MotionEventCompat.getActionMasked(touchEvent);
        final float x = touchEvent.getX();
        final float y = touchEvent.getY();
        switch (action) {
            // A second finger turns the gesture into a pan, so the mark begun by the first finger
            // is dropped.
            case MotionEvent.ACTION_POINTER_DOWN:
                editDrawActions.remove(currentAction);
                isSingleTouch = false;
                break;
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // The action is added at once, before any move, and records the viewport offset so
                // it can be placed in image coordinates later.
                currentAction = new DrawAction();
                currentAction.type = currentDrawType;
                currentAction.startX = x;
                // When viewport.top is negative, the image starts -top px down the view, so the
                // start is kept at or below that row.
                currentAction.startY = Math.max(y, -viewport.top);
                // A tap without a move keeps the mark at its start, where it has no size.
                currentAction.endX = currentAction.startX;
                currentAction.endY = currentAction.startY;
                currentAction.top = viewport.top;
                currentAction.left = viewport.left;
                currentAction.color = currentDrawColor;
                editDrawActions.add(currentAction);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSingleTouch) {
                    currentAction.endX = x;
                    currentAction.endY = y;
                    // Only the upper edge is clamped here; drawing caps the lower edge to the
                    // image.
                    if (currentAction.endY < 0) {
                        currentAction.endY = 0;
                    }
                    invalidate();
                }
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        drawImage(canvas);
        drawActions(canvas);
    }

    private void drawActions(Canvas canvas) {
        for (DrawAction action : editDrawActions) {
            drawAction(canvas, action);
        }
    }

    /**
     * Tiny brush rectangles are skipped; arrows are always drawn, by the action's own type.
     */
    private void drawAction(Canvas canvas, DrawAction action) {
        // Don't draw brush which is too small
        if (action.type != DrawAction.DRAW_TYPE_ARROW && (
                Math.abs(action.startX - action.endX) < sampleSize
                        || Math.abs(action.startY - action.endY) < sampleSize)
                ) {
            return;
        }
        // Image coordinates are the offset plus the view position, divided by sampleSize to index
        // the filtered bitmaps. With top 600, startY 100, endY 400 and sampleSize 3, rows 233 to
        // 333 are used.
        tileRect.top = (int) (Math.min(action.top + action.endY, action.top + action.startY) / sampleSize);
        tileRect.bottom = (int) (Math.max(action.top + action.endY, action.top + action.startY) / sampleSize);
        tileRect.left = (int) (Math.min(action.left + action.endX, action.left + action.startX) / sampleSize);
        tileRect.right = (int) (Math.max(action.left + action.endX, action.left + action.startX) / sampleSize);

        // Shifts by how far the viewport has moved since the mark was made, so marks follow the
        // image. A mark drawn at viewport.top 600, seen now at 900, appears 300 px higher.
        float dy = (viewport.top - action.top);
        float dx = (viewport.left - action.left);
        dstRectF.top = -dy + Math.min(action.startY, action.endY);
        // The bottom is capped to the view and to the screen row where the image ends.
        dstRectF.bottom = Math.min(Math.min(getHeight(), getHeight() - (viewport.bottom - imageHeight)),
                -dy + Math.max(action.startY, action.endY));
        dstRectF.left = -dx + Math.min(action.startX, action.endX);
        dstRectF.right = -dx + Math.max(action.startX, action.endX);

        switch (action.type) {
            case DrawAction.DRAW_TYPE_MOSAIC:
                canvas.drawBitmap(mosaicBitmap, tileRect, dstRectF, null);
                break;
            case DrawAction.DRAW_TYPE_BLUR:
                canvas.drawBitmap(blurredBitmap, tileRect, dstRectF, null);
                break;
            case DrawAction.DRAW_TYPE_FILL:
                fillPaint.setColor(action.color);
                canvas.drawRect(dstRectF, fillPaint);
                break;
            case DrawAction.DRAW_TYPE_ARROW:
                drawArrow(canvas, action);
                break;
        }

    }


    private void drawImage(Canvas canvas) {
        // Draw sampled bitmap while panning
        if (isPanning) {
            // The region is dropped so that the first still frame after the pan decodes the new
            // viewport.
            if (regionBitmap != null) {
                regionBitmap.recycle();
                regionBitmap = null;
            }
            // The viewport scaled into sampled-bitmap pixels, with top and bottom cut to the
            // image.
            srcRect.set(viewport.left / sampleSize,
                    Math.max(0, viewport.top / sampleSize),
                    viewport.right / sampleSize,
                    Math.min(imageHeight / sampleSize, viewport.bottom / sampleSize));
            // The destination starts below any empty band above the image and ends at the image
            // end or the view bottom.
            dstRectF.set(0, Math.max(0, -viewport.top),
                    getWidth(), Math.min(getHeight(), getHeight() - (viewport.bottom - imageHeight)));
            canvas.drawBitmap(sampledBitmap, srcRect, dstRectF, null);
        } else {
            // The full-resolution region, with top and bottom cut to the image height.
            tileRect.set(viewport.left, Math.max(0, viewport.top), viewport.right,
                    Math.min(viewport.bottom, imageHeight));
            // Decoded only once per still period; later draws reuse regionBitmap.
            if (regionBitmap == null && regionDecoder != null) {
                regionBitmap = regionDecoder.decodeRegion(tileRect, decodeOptions);
            }

            if (regionBitmap != null) {
                // Drawn unscaled at the view's left edge, shifted down when the viewport starts
                // above the image.
                canvas.drawBitmap(regionBitmap,
                        0,
                        Math.max(-viewport.top, 0),
                        null
                );
            }
        }
    }

    /**
     * Draws a shaft from start to end plus two head strokes, using the same viewport shift as
     * drawAction.
     */
    private void drawArrow(Canvas canvas, DrawAction action) {
        float dy = (viewport.top - action.top);
        float dx = (viewport.left - action.left);

        float startX = -dx + action.startX;
        float startY = -dy + action.startY;
        float endX = -dx + action.endX;
        float endY = -dy + action.endY;

        arrowPaint.setColor(action.color);
        arrowPaint.setStrokeWidth(arrowStroke);

        final double lineAngle = Math.atan2(endY - startY, endX - startX);
        arrowPath.reset();
        arrowPath.moveTo(startX, startY);
        arrowPath.lineTo(endX, endY);
        // The head strokes run back from the end at 30 degrees on each side of the shaft. For a
        // rightward arrow (angle 0) they reach endX - 0.87 * arrowSize and endY +/- 0.5 *
        // arrowSize.
        arrowPath.moveTo(
                (float) (endX - arrowSize * Math.cos(lineAngle - (Math.PI / 6))),
                (float) (endY - arrowSize * Math.sin(lineAngle - (Math.PI / 6))));
        arrowPath.lineTo(endX, endY);
        arrowPath.lineTo(
                (float) (endX - arrowSize * Math.cos(lineAngle + (Math.PI / 6))),
                (float) (endY - arrowSize * Math.sin(lineAngle + (Math.PI / 6)))
        );
        canvas.drawPath(arrowPath, arrowPaint);
    }


    /**
     * Resets the viewport on every measure, centered horizontally with top at 0. A 1080 px image
     * in a 720 px view gives left 180 and right 900.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Setup initial viewport
        viewport.left = imageWidth / 2 - width / 2;
        viewport.top = 0;
        viewport.right = width + viewport.left;
        viewport.bottom = height + viewport.top;
    }

    /**
     * Applies to marks begun after this call, since each action copies the color at ACTION_DOWN.
     */
    public void setCurrentDrawColor(int color) {
        this.currentDrawColor = color;
        fillPaint.setColor(currentDrawColor);
    }

    /**
     * Removes the most recent mark and returns true, or returns false when there is none.
     */
    public boolean undo() {
        if (editDrawActions.size() > 0) {
            editDrawActions.remove(editDrawActions.size() - 1);
            invalidate();

            return true;
        }
        return false;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public boolean canUndo() {
        return editDrawActions.size() > 0;
    }

    public Bitmap getBluredScaledDownBitmap() {
        return blurredBitmap;
    }

    public Bitmap getMosaicScaledDownBitmap() {
        return mosaicBitmap;
    }

    public Paint getArrowPaint() {
        return arrowPaint;
    }

    public float getArrowStroke() {
        return arrowStroke;
    }

    public float getArrowSize() {
        return arrowSize;
    }

    /**
     * One mark. start and end are view coordinates, and top and left hold the viewport offset at
     * ACTION_DOWN, so top + startY is the image row.
     */
    public static class DrawAction {

        /**
         * Values for type; new actions take currentDrawType, which starts as blur.
         */
        public static final int DRAW_TYPE_MOSAIC = 1;
        public static final int DRAW_TYPE_BLUR = 2;
        public static final int DRAW_TYPE_FILL = 3;
        public static final int DRAW_TYPE_ARROW = 4;

        public int type;
        public float startX;
        public float startY;
        public float endX;
        public float endY;
        public int color;
        public float top;
        public float left;
    }


}
