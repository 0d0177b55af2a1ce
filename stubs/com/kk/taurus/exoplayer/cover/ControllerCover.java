/*
 * Stand-in for the player demo's ControllerCover (com.kk.taurus.exoplayer.cover), written from the
 * project's calls: the playback controls laid over the video.
 */
package com.kk.taurus.exoplayer.cover;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.BaseCover;

/**
 * A top controller (back, -100), shown only while the group value "controller_top_enable" is
 * true, and a bottom one (play/pause: -66001/-66002; full screen: -104, selected while the group
 * value "isLandscape" is true). A tap on the video shows or hides both and tells the tap listener
 * whether the top one is now visible; completion shows them.
 */
public class ControllerCover extends BaseCover {
    public interface onVideoViewTapListener {
        void onVideoViewTap(boolean isTopControllerVisible);
    }

    private onVideoViewTapListener tapListener;
    private View topController;
    private View bottomController;
    private ImageButton btnPlay;
    private ImageButton btnFullScreen;
    private boolean controllerShown = true;
    private boolean topEnabled;

    public ControllerCover(Context context) {
        super(context);
    }

    public void setOnVideoViewTapListener(onVideoViewTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    protected View onCreateCoverView(Context context) {
        // The demo's cover inflates a layout that also holds a title, a seek bar and play times,
        // and hides itself after a delay. This stub builds only a back button and a play/pause and
        // full-screen row from system icons. It shows or hides them only on taps, on completion
        // and on group values.
        FrameLayout root = new FrameLayout(context);
        root.setOnClickListener(v -> {
            controllerShown = !controllerShown;
            updateVisibility();
            if (tapListener != null) {
                tapListener.onVideoViewTap(topController.getVisibility() == View.VISIBLE);
            }
        });
        topController = button(context, android.R.drawable.ic_menu_revert, OnVideoViewEventHandler.REQUEST_BACK);
        root.addView(topController, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(context);
        btnPlay = button(context, android.R.drawable.ic_media_play, 0);
        btnPlay.setOnClickListener(v -> requestAssist(getHost().isPlaying()
                ? OnVideoViewEventHandler.REQUEST_PAUSE : OnVideoViewEventHandler.REQUEST_RESUME, null));
        bottom.addView(btnPlay);
        btnFullScreen = button(context, android.R.drawable.ic_menu_zoom, OnVideoViewEventHandler.REQUEST_TOGGLE_SCREEN);
        bottom.addView(btnFullScreen);
        bottomController = bottom;
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        updateVisibility();
        return root;
    }

    private ImageButton button(Context context, int icon, int request) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setOnClickListener(v -> requestAssist(request, null));
        return button;
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        getView();
        boolean playing = eventCode == OnPlayerEventListener.PLAYER_EVENT_ON_START
                || eventCode == OnPlayerEventListener.PLAYER_EVENT_ON_RESUME;
        btnPlay.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (eventCode == OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE) {
            controllerShown = true;
            updateVisibility();
        }
    }

    @Override
    public void onGroupValueUpdate(String key, Object value) {
        getView();
        if ("isLandscape".equals(key)) {
            btnFullScreen.setSelected(Boolean.TRUE.equals(value));
        } else if ("controller_top_enable".equals(key)) {
            topEnabled = Boolean.TRUE.equals(value);
            updateVisibility();
        }
    }

    private void updateVisibility() {
        topController.setVisibility(controllerShown && topEnabled ? View.VISIBLE : View.GONE);
        bottomController.setVisibility(controllerShown ? View.VISIBLE : View.GONE);
    }
}
