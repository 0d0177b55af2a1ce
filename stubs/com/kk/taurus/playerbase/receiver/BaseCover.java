/*
 * Stand-in for the player library's cover base (com.kk.taurus.playerbase.receiver): a small
 * stand-in written from the project's calls. A receiver with a view laid over the video.
 */
package com.kk.taurus.playerbase.receiver;

import android.content.Context;
import android.view.View;

/**
 * A receiver whose view BaseVideoView puts over the video picture.
 */
public abstract class BaseCover extends BaseReceiver {
    private View view;

    public BaseCover(Context context) {
        super(context);
    }

    /** The cover's view, made by onCreateCoverView on the first call. */
    public final View getView() {
        if (view == null) {
            view = onCreateCoverView(getContext());
        }
        return view;
    }

    protected abstract View onCreateCoverView(Context context);
}
