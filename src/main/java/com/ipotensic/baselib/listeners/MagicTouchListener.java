package com.ipotensic.baselib.listeners;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch handling of the preview: a pinch reports onTouchScale with a signed percent (spreading
 * positive, pinching negative), a single tap reports onSingleClicked.
 */
public class MagicTouchListener implements View.OnTouchListener {
    private final OnEventListener listener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Set for the whole gesture once a second finger went down, so the final lift is no tap.
     */
    private boolean isMultiTouch = false;

    public MagicTouchListener(OnEventListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (scaleDetector == null) {
            // Created on first touch, when the view's context is at hand.
            scaleDetector = new ScaleGestureDetector(v.getContext(), new ScaleListener());
            gestureDetector = new GestureDetector(v.getContext(), new TapListener());
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            isMultiTouch = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            isMultiTouch = true;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the last consumed event, so changes below 1 % add up
            // until they make a whole percent.
            int percent = Math.round((detector.getScaleFactor() - 1f) * 100f);
            if (percent == 0) {
                return false;
            }
            if (listener != null) {
                listener.onTouchScale(percent);
            }
            return true;
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!isMultiTouch && listener != null) {
                listener.onSingleClicked();
            }
            return true;
        }
    }

    public interface OnEventListener {
        /**
         * @param scalePercent change of the pinch span in percent; positive zooms in
         */
        void onTouchScale(int scalePercent);

        void onSingleClicked();
    }
}
