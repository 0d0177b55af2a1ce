/*
 * Stand-in for the player library's OnVideoViewEventHandler (com.kk.taurus.playerbase.assist),
 * written from the project's calls: it receives the requests the covers make.
 */
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

/**
 * The base class acts on pause, resume and retry; back (-100), full-screen toggle (-104) and stop
 * (-111) are left to the app's subclass.
 */
public class OnVideoViewEventHandler {
    public static final int REQUEST_BACK = -100;
    public static final int REQUEST_TOGGLE_SCREEN = -104;
    public static final int REQUEST_STOP = -111;
    public static final int REQUEST_PAUSE = -66001;
    public static final int REQUEST_RESUME = -66002;
    public static final int REQUEST_RETRY = -66004;

    public void onAssistHandle(BaseVideoView videoView, int eventCode, Bundle bundle) {
        if (eventCode == REQUEST_PAUSE) {
            videoView.pause();
        } else if (eventCode == REQUEST_RESUME) {
            videoView.start();
        } else if (eventCode == REQUEST_RETRY) {
            requestRetry(videoView, bundle);
        }
    }

    /** Plays the data source again from the start. */
    public void requestRetry(BaseVideoView videoView, Bundle bundle) {
        videoView.rePlay(0);
    }
}
