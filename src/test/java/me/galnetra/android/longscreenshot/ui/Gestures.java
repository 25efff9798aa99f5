/*
 * Builds the touch input the editor tests send. drag and twoFingers make MotionEvents, dispatching
 * them or handing them back, and clickSwatch searches a view tree for a colour swatch to tap.
 */
package me.galnetra.android.longscreenshot.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import me.galnetra.android.longscreenshot.colorpicker.ColorSwatch;

/**
 * What a user's finger does in the editor tests.
 */
public final class Gestures {
    private Gestures() {
    }

    /**
     * Sends a down at the start, a move to the midpoint, a move to the end and an up there, 10 ms
     * apart, so the view sees moves before the finger lifts.
     */
    static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Two fingers 100 px apart, the first at x, y. */
    public static MotionEvent twoFingers(int action, float x, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps id 0 and the second gets id 1, so the two ids differ.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[1].x = x + 100;
        coords[1].y = y;
        // Two pointers, no meta or button state, and a precision of 1 on both axes. For
        // POINTER_DOWN and POINTER_UP the caller puts the pointer index bits into action.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Taps the colour picker's swatch of that colour, somewhere below view. */
    static boolean clickSwatch(View view, int color) {
        // Searches depth first and returns performClick's result for the first matching swatch;
        // the cast expects each ColorSwatch to have a GradientDrawable background.
        if (view instanceof ColorSwatch && ((GradientDrawable) view.getBackground()).getColor().getDefaultColor() == color) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickSwatch(((ViewGroup) view).getChildAt(i), color)) {
                return true;
            }
        }
        // Gives false when no swatch under view has that colour.
        return false;
    }
}
