package com.drasano.idepstech.view.photoview;

import android.view.View;

/**
 * Single tap on a PhotoView; x and y are the tap position in view coordinates.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
