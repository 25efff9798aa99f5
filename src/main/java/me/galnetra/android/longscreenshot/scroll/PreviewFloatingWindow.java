/*
 * A small floating window, anchored top-left and placed near the top-right corner, that stacks
 * bitmaps in a scrollable column and can be dragged around the screen. addPicture,
 * removeLastPicture and clearPictures edit the column. For each gesture, onInterceptTouchEvent
 * decides whether the scroll view scrolls or the window moves. onTouchEvent then either moves the
 * window through the window manager or, on a single tap, performs a click. downX and downY are
 * shared by both touch methods and hold the touch offset inside the view, which a drag keeps
 * fixed.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

public class PreviewFloatingWindow extends FloatingFrameLayout implements NestedScrollingParent {
    @Bind(R.id.linearLayout) LinearLayout mLinearLayout;
    @Bind(R.id.scrollView) NestedScrollView mScrollView;
    private NestedScrollingParentHelper dragHelper;
    private int touchSlop;
    /**
     * Stays -1 until a move passes touchSlop, then becomes 0 for a horizontal drag or 1 for a
     * vertical scroll; it is reset on each down and up.
     */
    private int scrollDirection = -1;
    private float downX;
    private float downY;
    private GestureDetector gestureDetector;
    private LayoutInflater inflater;
    private int floatX;
    private int floatY;
    private float rawX;
    private float rawY;

    public PreviewFloatingWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreviewFloatingWindow(Context context) {
        this(context, null);
    }

    public PreviewFloatingWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void clearPictures() {
        mLinearLayout.removeAllViews();
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.alpha_gray));
        inflate(context, R.layout.floating_preview, this);
        ButterKnife.bind(this);
        inflater = LayoutInflater.from(getContext());

        gestureDetector = new GestureDetector(context, new TapGestureListener());
        dragHelper = new NestedScrollingParentHelper(this);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);

        mLinearLayout.setOnClickListener(l);
    }


    public void removeLastPicture() {
        final int totalView = mLinearLayout.getChildCount();
        if (totalView > 0) {
            mLinearLayout.removeViewAt(totalView - 1);
        }
    }

    @Override
    protected int getFloatWidth() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.floating_preview_width);
    }

    @Override
    protected int getFloatHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getFloatGravity() {
        return Gravity.TOP | Gravity.LEFT;
    }

    @Override
    protected int getFloatX() {
        // Puts the window's right edge one padding in from the screen's right side. For example, a
        // 1080 px screen, a 300 px window and 16 px padding give 1080 - 300 - 16 = 764 px.
        // TOP|LEFT gravity makes x a plain offset from the left edge.
        floatX =
                DisplayUtils.getScreenWidth() - getFloatWidth() - getResources().getDimensionPixelSize(R.dimen
                        .floating_preview_padding);
        return floatX;
    }

    @Override
    protected int getFloatY() {
        floatY = DisplayUtils.getStatusBarHeight(getContext())
                + getResources().getDimensionPixelSize(R.dimen.floating_preview_padding);
        return floatY;
    }

    public void addPicture(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Inflated with the column as parent so it gets the right layout params, but not attached;
        // addView appends it, so the newest picture is last, which removeLastPicture relies on.
        ImageView imageView = (ImageView) inflater.inflate(R.layout.preview_image_item, mLinearLayout, false);
        imageView.setImageBitmap(bitmap);

        mLinearLayout.addView(imageView);
    }

    public int getPicWidth() {
        // The width an added picture gets: the window width minus the column's left and right
        // padding.
        return getParams().width - mLinearLayout.getPaddingLeft() - mLinearLayout.getPaddingRight();
    }

    private void setFloatingHeight(int height) {
        getParams().y = height;
        setLayoutParams(getParams());
    }

    public void resetFloatPosition() {
        getParams().x = floatX;
        getParams().y = floatY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Nothing to scroll: this window takes every touch itself so it can be dragged
        if (!isContentOverflowing(mScrollView)) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrollDirection = -1;
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_UP:
                scrollDirection = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float x2 = ev.getX();
                float y2 = ev.getY();
                // Whichever axis first moves beyond touchSlop fixes the direction for the rest of
                // the gesture. If both pass in the same event, horizontal wins because it is
                // tested first. For example, with touchSlop 24, a move of dx 30 and dy 10 gives 0,
                // and the window takes the touch to drag.
                if (Math.abs(downX - x2) > touchSlop && scrollDirection == -1) {
                    scrollDirection = 0;
                }
                if (Math.abs(downY - y2) > touchSlop && scrollDirection == -1) {
                    scrollDirection = 1;
                }
                return scrollDirection == 0 || !isContentOverflowing(mScrollView);        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * True when the single child plus the vertical padding is taller than the scroll view, for
     * example a 900 px child with no padding against an 800 px scroll view; with no child there is
     * nothing to scroll.
     */
    private boolean isContentOverflowing(NestedScrollView mScrollView) {
        View child = mScrollView.getChildAt(0);
        if (child == null) {
            return false;
        }

        final int childHeight = child.getHeight();
        return mScrollView.getHeight() < childHeight + mScrollView.getPaddingTop() + mScrollView
                .getPaddingBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A single tap is consumed by the detector and turned into performClick before any drag
        // handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        rawX = event.getRawX();
        rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the window took the gesture from its start; a gesture taken
                // mid-move keeps the offsets that onInterceptTouchEvent recorded on down.
                downX = event.getX();
                downY = event.getY();
                Log.i("startP", "startX" + downX + "====startY" + downY);
                break;
            case MotionEvent.ACTION_MOVE:
                updateFloatPosition();
                return true;

            case MotionEvent.ACTION_UP:
                updateFloatPosition();
                downX = downY = 0.0f;
                break;
        }
        return false;
    }

    private void updateFloatPosition() {
        // Keeps the touch point at the same spot inside the window: a down at view x 50 with a raw
        // x of 700 puts the window's left edge at 650.
        layoutParams.x = (int) (rawX - downX);
        layoutParams.y = (int) (rawY - downY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            PreviewFloatingWindow.this.performClick();
            return true;
        }
    }
}
