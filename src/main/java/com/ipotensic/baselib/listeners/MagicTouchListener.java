package com.ipotensic.baselib.listeners;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch handling of the preview: a pinch reports onTouchScale with a signed percent (spreading
 * positive), a single tap reports onSingleClicked.
 */
public class MagicTouchListener implements View.OnTouchListener {
    private final OnEventListener listener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public MagicTouchListener(OnEventListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(v.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Returning false keeps the base span, so small changes add up to a percent.
                    int percent = Math.round((detector.getScaleFactor() - 1f) * 100f);
                    if (percent != 0) {
                        listener.onTouchScale(percent);
                    }
                    return percent != 0;
                }
            });
            // A second finger cancels the tap, so a pinch never toggles.
            gestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onSingleClicked();
                    return true;
                }
            });
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface OnEventListener {
        /** @param scalePercent change of the pinch span in percent; positive zooms in */
        void onTouchScale(int scalePercent);

        void onSingleClicked();
    }
}
