package me.galnetra.android.longscreenshot.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.longscreenshot.ui.edit.MultiTouchDetector;

/**
 * Shows a large image; a one-finger drag draws a filled rectangle in the current colour, kept in
 * image pixels. A two-finger drag moves the image, at the same scale.
 */
public class DrawImageView extends SubsamplingScaleImageView {
    private final List<DrawRect> drawRects = new ArrayList<>();
    private final Paint paint = new Paint();
    private DrawRect currentRect;
    private PointF start;
    private int color;
    private boolean panPending;

    private final MultiTouchDetector panDetector = new MultiTouchDetector(getContext(),
            new MultiTouchDetector.MultiTouchListener() {
                @Override
                public boolean onMove(MultiTouchDetector detector) {
                    // The image view moves on its next draw; until then the detector adds the
                    // refused moves up.
                    if (panPending) {
                        return false;
                    }
                    PointF center = getCenter();
                    center.offset(-detector.getDeltaX() / getScale(), -detector.getDeltaY() / getScale());
                    setScaleAndCenter(getScale(), center);
                    panPending = true;
                    return true;
                }
            });

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = PrefUtils.getDrawColor(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isReady() || event.getPointerCount() > 1) {
            if (currentRect != null) {
                drawRects.remove(currentRect);
                currentRect = null;
            }
            // With zoom off the image view drops two-finger gestures, so they pan here.
            return isReady() ? panDetector.handleTouch(event) : super.onTouchEvent(event);
        }
        PointF point = viewToSourceCoord(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start = point;
                currentRect = new DrawRect();
                currentRect.color = color;
                drawRects.add(currentRect);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (currentRect != null) {
                    currentRect.left = Math.min(start.x, point.x);
                    currentRect.right = Math.max(start.x, point.x);
                    currentRect.centerY = (start.y + point.y) / 2;
                    currentRect.height = (int) Math.abs(point.y - start.y);
                    invalidate();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    currentRect = null;
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        panPending = false;
        if (!isReady()) {
            return;
        }
        for (DrawRect rect : drawRects) {
            PointF topLeft = sourceToViewCoord(rect.left, rect.centerY - rect.height / 2f);
            PointF bottomRight = sourceToViewCoord(rect.right, rect.centerY + rect.height / 2f);
            paint.setColor(rect.color);
            canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, paint);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void undo() {
        if (!drawRects.isEmpty()) {
            drawRects.remove(drawRects.size() - 1);
            invalidate();
        }
    }

    public boolean hasChanges() {
        return !drawRects.isEmpty();
    }

    public List<DrawRect> getDrawRects() {
        return drawRects;
    }

    /**
     * A filled rectangle in image pixels: from left to right, height rows centred on centerY.
     */
    public static class DrawRect {
        public float left;
        public float right;
        public float centerY;
        public int height;
        public int color;
    }
}
