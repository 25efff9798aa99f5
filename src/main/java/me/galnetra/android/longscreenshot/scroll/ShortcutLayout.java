package me.galnetra.android.longscreenshot.scroll;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * A 1x1 window that keeps fading its alpha in a loop while attached.
 */

public class ShortcutLayout extends FloatingFrameLayout {

    public ShortcutLayout(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {

        // Starting alpha. The loop fades down from this value and resets to it.
        setAlpha(0.1f);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Fades alpha from 0.1 to 0.01 over 10 s, then resets it to 0.1 and starts again. The loop
     * keeps going until the view is detached, which drops the listener and cancels the fade.
     */
    private void startFade() {
        animate().setDuration(10000).alpha(0.01f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setAlpha(0.1f);
                startFade();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * The fade loop starts when the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startFade();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAnimation();
        animate().setListener(null).cancel();
    }

    @Override
    protected int getFloatWidth() {
        return 1;
    }

    @Override
    protected int getFloatHeight() {
        return 1;
    }

    @Override
    protected int getFloatX() {
        return 0;
    }

    @Override
    protected int getFloatY() {
        return 0;
    }
}
