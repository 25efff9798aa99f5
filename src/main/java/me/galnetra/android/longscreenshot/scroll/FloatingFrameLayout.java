/*
 * Base class for views added straight to the window manager as overlay windows rather than placed
 * in an activity layout. Construction follows a fixed order: load the window manager and display
 * metrics, fill the shared WindowManager.LayoutParams from the overridable getters, then let the
 * subclass build its children in initView. show and hide add or remove the window, checked against
 * a flag that they and the view's attach and detach callbacks update.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;

public abstract class FloatingFrameLayout extends FrameLayout {
    /**
     * Created lazily by getParams; CaptureService reads it to find where the preview window sits.
     */
    protected WindowManager.LayoutParams layoutParams = null;
    protected WindowManager windowManager;
    /**
     * Set by show and onAttachedToWindow, cleared by hide and onDetachedFromWindow; show and hide
     * check it, so a hide before the attach callback still removes the window.
     */
    protected boolean attachedToWindow;
    protected DisplayMetrics displayMetrics;

    public FloatingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Subclass overrides called from here run before the subclass constructor body, so they
        // may use only constants, context and state of this class.
        initialize(context, attrs, defStyle);
    }

    public FloatingFrameLayout(Context context) {
        this(context, null);
    }

    public FloatingFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize(Context c, AttributeSet attrs, int defStyle) {
        // Metrics must load before applyLayoutParams, because the default getFloatX reads
        // displayMetrics.
        initWindowManager();
        applyLayoutParams();
        initView(c, attrs, defStyle);
    }

    public synchronized void show() {
        if (!isAttached()) {
            windowManager.addView(this, getParams());
            attachedToWindow = true;
        }
    }

    public synchronized void hide() {
        if (isAttached()) {
            windowManager.removeView(this);
            attachedToWindow = false;
        }
    }

    public boolean isAttached() {
        return attachedToWindow;
    }

    protected void applyLayoutParams() {
        getParams().flags = getWindowFlags();
        getParams().type = getWindowType();
        getParams().width = getFloatWidth();
        getParams().height = getFloatHeight();
        getParams().gravity = getFloatGravity();
        getParams().format = PixelFormat.RGBA_8888;
        getParams().alpha = 1.0f;
        getParams().x = getFloatX();
        getParams().y = getFloatY();
    }

    protected int getFloatY() {
        return (int) DisplayUtils.dpToPx(32);
    }

    protected int getFloatX() {
        // Centres the window horizontally. For example, a 1080 px screen and a 48 px window give
        // 540 - 24 = 516.
        return displayMetrics.widthPixels / 2 - getFloatWidth() / 2;
    }

    protected int getFloatGravity() {
        return Gravity.LEFT | Gravity.BOTTOM;
    }

    protected int getWindowType() {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_SYSTEM_ALERT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    protected int getWindowFlags() {
        // Not focusable, so keys go to the app underneath; not touch modal, so touches outside the
        // window pass through; layout in screen places the window in full screen coordinates.
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    }


    private void initWindowManager() {
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        displayMetrics = getDisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }


    public DisplayMetrics getDisplayMetrics() {
        // Falls back to the resource metrics when nothing has been loaded yet.
        if (displayMetrics == null) {
            displayMetrics = getContext().getResources().getDisplayMetrics();
        }

        return displayMetrics;
    }


    public WindowManager.LayoutParams getParams() {
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
        }

        return layoutParams;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
    }

    protected abstract int getFloatWidth();

    protected abstract void initView(Context c, AttributeSet attrs, int defStyle);

    protected abstract int getFloatHeight();
}
