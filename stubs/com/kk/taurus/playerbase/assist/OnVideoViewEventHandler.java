/*
 * Stand-in for the player library's OnVideoViewEventHandler (com.kk.taurus.playerbase.assist): a
 * small stand-in written from the project's calls. It receives the requests the covers make.
 */
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

/**
 * Handles cover requests for a BaseVideoView. The base class acts on pause, resume, seek and
 * retry; back, full-screen toggle and stop are left to the app (subclasses).
 */
public class OnVideoViewEventHandler {
    /** The user asked to leave (cover's back button). */
    public static final int REQUEST_BACK = -100;
    /** The user asked to toggle full screen. */
    public static final int REQUEST_TOGGLE_SCREEN = -104;
    /** A cover asked to stop playback. */
    public static final int REQUEST_STOP = -111;
    /** The user paused. */
    public static final int REQUEST_PAUSE = -66001;
    /** The user asked to play again (resume, or replay after the end or a stop). */
    public static final int REQUEST_RESUME = -66002;
    /** Seek; bundle: KEY_POSITION (ms). */
    public static final int REQUEST_SEEK = -66003;
    /** Play again from KEY_POSITION (ms, default 0) after an error; goes to requestRetry. */
    public static final int REQUEST_RETRY = -66004;

    public static final String KEY_POSITION = "position";

    public void onAssistHandle(BaseVideoView videoView, int eventCode, Bundle bundle) {
        switch (eventCode) {
            case REQUEST_PAUSE:
                videoView.pause();
                break;
            case REQUEST_RESUME:
                int state = videoView.getState();
                if (state == BaseVideoView.STATE_PAUSED) {
                    videoView.resume();
                } else if (state == BaseVideoView.STATE_STOPPED || state == BaseVideoView.STATE_ERROR
                        || state == BaseVideoView.STATE_IDLE) {
                    videoView.rePlay(0);
                } else {
                    videoView.start();
                }
                break;
            case REQUEST_SEEK:
                if (bundle != null) {
                    videoView.seekTo(bundle.getInt(KEY_POSITION));
                }
                break;
            case REQUEST_RETRY:
                requestRetry(videoView, bundle);
                break;
            default:
                break;
        }
    }

    /** Plays the data source again from the bundle's KEY_POSITION (0 without one). */
    public void requestRetry(BaseVideoView videoView, Bundle bundle) {
        videoView.rePlay(bundle == null ? 0 : bundle.getInt(KEY_POSITION, 0));
    }
}
