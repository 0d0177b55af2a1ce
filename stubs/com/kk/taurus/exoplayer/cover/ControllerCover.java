/*
 * Stand-in for the player demo's ControllerCover (com.kk.taurus.exoplayer.cover): a small
 * stand-in written from the project's calls. The playback controls laid over the video.
 */
package com.kk.taurus.exoplayer.cover;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.BaseCover;

import java.util.Locale;

/**
 * A top controller (back, title) shown only when the group value "controller_top_enable" is true,
 * and a bottom controller (play/pause, time, seek bar, full screen). A tap on the video shows or
 * hides both and tells the tap listener whether the top one is now visible; completion shows
 * them. Buttons send requests: back -100, full screen -104, pause -66001, resume -66002, seek
 * -66003. The group value "isLandscape" switches the full-screen button to "exit".
 */
public class ControllerCover extends BaseCover {
    public static final String KEY_CONTROLLER_TOP_ENABLE = "controller_top_enable";
    public static final String KEY_IS_LANDSCAPE = "isLandscape";

    public interface onVideoViewTapListener {
        void onVideoViewTap(boolean isTopControllerVisible);
    }

    private onVideoViewTapListener tapListener;
    private LinearLayout topController;
    private LinearLayout bottomController;
    private TextView tvTitle;
    private TextView tvTime;
    private ImageButton btnPlay;
    private ImageButton btnFullScreen;
    private SeekBar seekBar;

    private boolean controllerShown = true;
    private boolean topEnabled = false;
    private boolean isLandscape = false;
    private boolean isTracking = false;

    public ControllerCover(Context context) {
        super(context);
    }

    public void setOnVideoViewTapListener(onVideoViewTapListener listener) {
        this.tapListener = listener;
    }

    public boolean isTopControllerVisible() {
        getView();
        return topController.getVisibility() == View.VISIBLE;
    }

    public boolean isControllerShown() {
        return controllerShown;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    @Override
    protected View onCreateCoverView(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerShown(!controllerShown);
                if (tapListener != null) {
                    tapListener.onVideoViewTap(isTopControllerVisible());
                }
            }
        });

        topController = new LinearLayout(context);
        topController.setOrientation(LinearLayout.HORIZONTAL);
        topController.setGravity(Gravity.CENTER_VERTICAL);
        topController.setBackgroundColor(0x80000000);
        ImageButton btnBack = new ImageButton(context);
        btnBack.setImageResource(android.R.drawable.ic_menu_revert);
        btnBack.setBackgroundColor(Color.TRANSPARENT);
        btnBack.setContentDescription("back");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAssist(OnVideoViewEventHandler.REQUEST_BACK, null);
            }
        });
        topController.addView(btnBack);
        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.WHITE);
        topController.addView(tvTitle);
        root.addView(topController, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottomController = new LinearLayout(context);
        bottomController.setOrientation(LinearLayout.HORIZONTAL);
        bottomController.setGravity(Gravity.CENTER_VERTICAL);
        bottomController.setBackgroundColor(0x80000000);
        btnPlay = new ImageButton(context);
        btnPlay.setBackgroundColor(Color.TRANSPARENT);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean playing = getHost() != null && getHost().isPlaying();
                requestAssist(playing ? OnVideoViewEventHandler.REQUEST_PAUSE : OnVideoViewEventHandler.REQUEST_RESUME, null);
            }
        });
        bottomController.addView(btnPlay);
        tvTime = new TextView(context);
        tvTime.setTextColor(Color.WHITE);
        tvTime.setText(format(0) + "/" + format(0));
        bottomController.addView(tvTime);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                isTracking = false;
                Bundle bundle = new Bundle();
                bundle.putInt(OnVideoViewEventHandler.KEY_POSITION, bar.getProgress());
                requestAssist(OnVideoViewEventHandler.REQUEST_SEEK, bundle);
            }
        });
        bottomController.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        btnFullScreen = new ImageButton(context);
        btnFullScreen.setImageResource(android.R.drawable.ic_menu_zoom);
        btnFullScreen.setBackgroundColor(Color.TRANSPARENT);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAssist(OnVideoViewEventHandler.REQUEST_TOGGLE_SCREEN, null);
            }
        });
        bottomController.addView(btnFullScreen);
        root.addView(bottomController, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        updatePlayButton(false);
        updateFullScreenButton();
        updateVisibility();
        return root;
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        getView();
        switch (eventCode) {
            case OnPlayerEventListener.PLAYER_EVENT_ON_DATA_SOURCE_SET:
                tvTitle.setText(bundle == null ? null : bundle.getString(OnPlayerEventListener.KEY_TITLE));
                break;
            case OnPlayerEventListener.PLAYER_EVENT_ON_START:
            case OnPlayerEventListener.PLAYER_EVENT_ON_RESUME:
                updatePlayButton(true);
                break;
            case OnPlayerEventListener.PLAYER_EVENT_ON_PAUSE:
            case OnPlayerEventListener.PLAYER_EVENT_ON_STOP:
            case OnPlayerEventListener.PLAYER_EVENT_ON_RELEASE:
            case OnPlayerEventListener.PLAYER_EVENT_ON_ERROR:
                updatePlayButton(false);
                break;
            case OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE:
                updatePlayButton(false);
                setControllerShown(true);
                break;
            case OnPlayerEventListener.PLAYER_EVENT_ON_PROGRESS:
                if (bundle != null && !isTracking) {
                    int current = bundle.getInt(OnPlayerEventListener.KEY_CURRENT);
                    int duration = bundle.getInt(OnPlayerEventListener.KEY_DURATION);
                    seekBar.setMax(Math.max(0, duration));
                    seekBar.setProgress(current);
                    tvTime.setText(format(current) + "/" + format(duration));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onGroupValueUpdate(String key, Object value) {
        getView();
        if (KEY_CONTROLLER_TOP_ENABLE.equals(key)) {
            topEnabled = Boolean.TRUE.equals(value);
            updateVisibility();
        } else if (KEY_IS_LANDSCAPE.equals(key)) {
            isLandscape = Boolean.TRUE.equals(value);
            updateFullScreenButton();
        }
    }

    private void setControllerShown(boolean shown) {
        controllerShown = shown;
        updateVisibility();
    }

    private void updateVisibility() {
        topController.setVisibility(controllerShown && topEnabled ? View.VISIBLE : View.GONE);
        bottomController.setVisibility(controllerShown ? View.VISIBLE : View.GONE);
    }

    private void updatePlayButton(boolean playing) {
        btnPlay.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        btnPlay.setContentDescription(playing ? "pause" : "play");
    }

    private void updateFullScreenButton() {
        btnFullScreen.setContentDescription(isLandscape ? "exit full screen" : "full screen");
        btnFullScreen.setSelected(isLandscape);
    }

    /** ms as "mm:ss". */
    private static String format(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
