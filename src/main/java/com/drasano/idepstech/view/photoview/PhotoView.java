package com.drasano.idepstech.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that zooms by pinch and, once zoomed, pans by dragging. It starts as FIT_CENTER and
 * switches to a MATRIX scale type only while zoomed; a new image resets the zoom. A single tap
 * goes to the OnViewTapListener.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private final Matrix zoomMatrix = new Matrix();
    private final RectF tmpRect = new RectF();
    /**
     * Zoom relative to the fitted image; 1 means not zoomed (FIT_CENTER).
     */
    private float curScale = 1f;
    private OnViewTapListener onViewTapListener;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (curScale <= 1f || scaleDetector.isInProgress()) {
                    return false;
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                boolean atEdge = constrainTranslation(distanceX);
                setImageMatrix(zoomMatrix);
                // At the image's left or right edge a further drag may page the parent pager.
                requestParentDisallowIntercept(!atEdge);
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.onViewTapListener = listener;
    }

    /**
     * True once a drawable has been set (e.g. by Glide).
     */
    public boolean isImageLoaded() {
        return getDrawable() != null;
    }

    /**
     * Drops the image and the tap listener; the view can be reused by setting a new image.
     */
    public void destroy() {
        onViewTapListener = null;
        setImageDrawable(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from ImageView's constructor, before the fields exist.
        if (scaleDetector != null) {
            resetZoom();
        }
    }

    private void resetZoom() {
        curScale = 1f;
        zoomMatrix.reset();
        if (getScaleType() != ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    /**
     * Scales around the focus point, keeping the total zoom between 1 and MAX_SCALE. Reaching 1
     * returns to FIT_CENTER.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        float target = Math.max(1f, Math.min(MAX_SCALE, curScale * factor));
        if (target <= 1f) {
            resetZoom();
            return;
        }
        if (getScaleType() != ScaleType.MATRIX) {
            // Starts from the fitted placement that FIT_CENTER computed.
            zoomMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        float applied = target / curScale;
        curScale = target;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        constrainTranslation(0);
        setImageMatrix(zoomMatrix);
    }

    /**
     * Keeps the zoomed image covering the view (or centred on an axis where it is smaller).
     * Returns true when a horizontal drag of distanceX could not move the image any further.
     */
    private boolean constrainTranslation(float distanceX) {
        Drawable d = getDrawable();
        if (d == null) {
            return true;
        }
        tmpRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        zoomMatrix.mapRect(tmpRect);
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0, dy = 0;
        boolean atEdge = false;
        if (tmpRect.width() <= viewW) {
            dx = (viewW - tmpRect.width()) / 2f - tmpRect.left;
            atEdge = true;
        } else if (tmpRect.left > 0) {
            dx = -tmpRect.left;
            atEdge = distanceX < 0;
        } else if (tmpRect.right < viewW) {
            dx = viewW - tmpRect.right;
            atEdge = distanceX > 0;
        }
        if (tmpRect.height() <= viewH) {
            dy = (viewH - tmpRect.height()) / 2f - tmpRect.top;
        } else if (tmpRect.top > 0) {
            dy = -tmpRect.top;
        } else if (tmpRect.bottom < viewH) {
            dy = viewH - tmpRect.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
        return atEdge;
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed or pinching, the pager must not steal the gesture.
        if (event.getPointerCount() > 1 || curScale > 1f) {
            requestParentDisallowIntercept(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size (e.g. rotation) invalidates the zoomed placement.
        if (curScale > 1f) {
            resetZoom();
        }
    }
}
