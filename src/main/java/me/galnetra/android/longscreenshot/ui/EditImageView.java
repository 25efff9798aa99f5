/*
 * Shows a bitmap scaled to the view's width and scrolled vertically by dragging. setBitmap
 * rescales the bitmap once so its pixels map one to one onto view pixels. onTouchEvent moves
 * scrollOffset, the bitmap row drawn at the view top. onDraw then copies just the visible band of
 * rows into the view.
 */
package me.galnetra.android.longscreenshot.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class EditImageView extends View {
    private Rect viewRect;
    private Bitmap bitmap;
    private RectF destRect;

    private final Context context;
    private float scrollOffset = 0.f;
    private float scale = 1.f;
    private float bitmapWidth;
    private float bitmapHeight;
    private float downX;
    private float downY;
    private float downOffset;
    final GestureDetector gestureDetector;


    public EditImageView(Context context) {
        this(context, null);
    }

    public EditImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        gestureDetector = new GestureDetector(this.context, new GestureListener());
    }

    /**
     * Source rows run from max(0, offset) to min(height + offset, bitmapHeight), and destination
     * rows are shifted by the same offset. With offset −100, rows 0 to height−100 are drawn
     * starting 100 px down, leaving the top 100 px blank.
     */
    private void drawVisibleBitmap(Canvas canvas) {
        if (bitmap != null) {
            scale = 1.f * bitmapWidth / getWidth();
            Rect bitmapRect = new Rect(0, (int) Math.max(0, scrollOffset), (int) (bitmapWidth), (int) Math.min(getHeight() + scrollOffset, bitmapHeight));
            RectF viewRectScaled = new RectF(0f, Math.max(0.f, -scrollOffset), getWidth(), Math.min(getHeight(), bitmapHeight - scrollOffset));
            canvas.drawBitmap(bitmap, bitmapRect, viewRectScaled, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawVisibleBitmap(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        int action = MotionEventCompat.getActionMasked(event);
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            // Returning true for ACTION_DOWN makes the view receive the following move events. The
            // start point and offset are stored so each move is measured from the touch start, not
            // the previous event.
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downOffset = scrollOffset;
                ret = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = downY - y;
                // Dragging the finger up gives a positive delta and scrolls further down the
                // bitmap.
                scrollOffset = downOffset + deltaY;
                // Allows 100 px of overscroll past either end. The upper clamp runs last, so for a
                // 500 px bitmap in a 1000 px view the offset is forced to −400.
                if (scrollOffset <= -100) {
                    scrollOffset = -100;
                }
                if (scrollOffset >= bitmapHeight - getHeight() + 100) {
                    scrollOffset = bitmapHeight - getHeight() + 100;
                }
                invalidate();
                break;
            default:
                break;
        }
        return ret || super.onTouchEvent(event);
    }

    /**
     * Must be called after layout, because getWidth() sets the target width. A bitmap 720 wide in
     * a 1080 wide view is scaled by 1.5, so 720×3000 becomes 1080×4500; a null bitmap is ignored.
     */
    public void setBitmap(Bitmap bitmap) {
        viewRect = new Rect(0, 0, getWidth(), getHeight());
        if (bitmap != null) {
            this.bitmap = bitmap;
            scrollOffset = 0.f;
            bitmapWidth = this.bitmap.getWidth();
            bitmapHeight = this.bitmap.getHeight();
            if (bitmapWidth != getWidth()) {
                scale = bitmapWidth * 1.f / getWidth();
                Matrix matrix = new Matrix();
                matrix.setScale(getWidth() * 1.f / bitmapWidth, getWidth() * 1.f / bitmapWidth);
                Bitmap newBitmap = Bitmap.createBitmap(this.bitmap, 0, 0, (int) bitmapWidth, (int) bitmapHeight, matrix, false);
                // The original bitmap is recycled once the scaled copy exists, so the caller must
                // not use it afterwards.
                this.bitmap.recycle();
                this.bitmap = newBitmap;
                bitmapWidth = this.bitmap.getWidth();
                bitmapHeight = this.bitmap.getHeight();
                destRect = new RectF(0f, 0f, getWidth(), getHeight());
            }
            invalidate();
        }
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }
    }
}
