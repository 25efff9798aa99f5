/*
 * Base for touch gesture detectors. handleTouch sends each event to onStart until a subclass sets
 * started, then to onUpdate. reset recycles the stored events and returns to the unstarted state.
 */
package me.galnetra.android.longscreenshot.ui.edit;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseTouchDetector {

    protected Context context;

    protected MotionEvent previousEvent;

    protected MotionEvent currentEvent;

    protected boolean started;

    protected abstract void onUpdate(MotionEvent event);

    protected abstract void onStart(MotionEvent event);

    protected abstract void onEnd(MotionEvent event);

    public BaseTouchDetector(Context context) {
        this.context = context;
    }

    /**
     * Always returns true, so the caller sees every event as consumed.
     */
    public boolean handleTouch(MotionEvent event) {
        if (!started) {
            onStart(event);
        } else {
            onUpdate(event);
        }

        return true;
    }

    /**
     * Recycling returns the stored events to the MotionEvent pool; nulling them keeps a second
     * reset from recycling them again.
     */
    protected void reset() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }

        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        started = false;
    }
}
