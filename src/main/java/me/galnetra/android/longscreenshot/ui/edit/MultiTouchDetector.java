package me.galnetra.android.longscreenshot.ui.edit;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports the movement of the touch focus (the mean of all pointers). A move starts when the
 * listener accepts it in onMoveBegin, which is asked on each move until it does; it ends when a
 * pointer goes up or down.
 */
public class MultiTouchDetector extends BaseTouchDetector {

    private final MultiTouchListener listener;
    private float deltaX;
    private float deltaY;

    public MultiTouchDetector(Context context, MultiTouchListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onStart(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                reset();
                previousEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The listener reads previousEvent, so a move with none only records it.
                if (previousEvent == null) {
                    previousEvent = MotionEvent.obtain(event);
                    break;
                }
                setCurrentEvent(event);
                started = listener.onMoveBegin(this);
                if (started) {
                    previousEvent.recycle();
                    previousEvent = MotionEvent.obtain(event);
                }
                break;
            default:
                reset();
                break;
        }
    }

    @Override
    protected void onUpdate(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setCurrentEvent(event);
            // A refused move keeps the previous event, so its distance adds up to the next one.
            if (listener.onMove(this)) {
                previousEvent.recycle();
                previousEvent = MotionEvent.obtain(event);
            }
        } else {
            onEnd(event);
        }
    }

    @Override
    protected void onEnd(MotionEvent event) {
        listener.onMoveEnd(this);
        reset();
    }

    private void setCurrentEvent(MotionEvent event) {
        if (currentEvent != null) {
            currentEvent.recycle();
        }
        currentEvent = MotionEvent.obtain(event);
        deltaX = focusX(currentEvent) - focusX(previousEvent);
        deltaY = focusY(currentEvent) - focusY(previousEvent);
    }

    private static float focusX(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += event.getX(i);
        }
        return sum / event.getPointerCount();
    }

    private static float focusY(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += event.getY(i);
        }
        return sum / event.getPointerCount();
    }

    /**
     * Focus movement in x since the previous event.
     */
    public float getDeltaX() {
        return deltaX;
    }

    /**
     * Focus movement in y since the previous event.
     */
    public float getDeltaY() {
        return deltaY;
    }

    public static class MultiTouchListener {
        public boolean onMoveBegin(MultiTouchDetector detector) {
            return true;
        }

        public boolean onMove(MultiTouchDetector detector) {
            return false;
        }

        public void onMoveEnd(MultiTouchDetector detector) {
        }
    }
}
