/*
 * A full-screen white overlay window that stays invisible at alpha 0 until flash() plays the
 * shot_flash animator on it. flash() is the only entry point. It replaces any flash still running
 * and shows the view. Its listener then drops alpha to 0 and sets GONE whether the animation ends
 * or is cancelled, so the overlay is hidden again after each flash.
 */
package me.galnetra.android.longscreenshot.scroll;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import me.galnetra.android.longscreenshot.helper.DisplayUtils;
import me.galnetra.android.stitchcraft.free.R;

public class LargePreviewHolder extends FloatingFrameLayout {
    /**
     * Rebuilt from the resource on every flash; it is kept only so that a later flash can cancel
     * one still running.
     */
    private AnimatorSet flashAnimator;

    public LargePreviewHolder(Context context) {
        super(context);
    }

    public void flash() {
        // The cancel comes before setVisibility(VISIBLE) because the old animator's cancel
        // callback sets GONE; in the reverse order that callback would hide the new flash.
        if (flashAnimator != null && flashAnimator.isRunning()) {
            flashAnimator.cancel();
        }

        setVisibility(View.VISIBLE);
        flashAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.shot_flash);
        flashAnimator.setTarget(this);
        flashAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setAlpha(0);
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setAlpha(0);
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        flashAnimator.start();
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        setBackgroundColor(Color.WHITE);
        setAlpha(0.0f);
    }

    @Override
    protected int getFloatWidth() {
        return DisplayUtils.getScreenWidth();
    }

    @Override
    protected int getFloatHeight() {
        return DisplayUtils.getScreenHeight();
    }

    @Override
    protected int getWindowType() {
        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 (O) on; earlier releases
        // get TYPE_SYSTEM_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
    }
}
