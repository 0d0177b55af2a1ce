/*
 * Stand-in for the player library's BaseVideoView (com.kk.taurus.playerbase.widget), written from
 * the project's calls: a FrameLayout that plays a DataSource through android.media.MediaPlayer on
 * a SurfaceView, keeps a state int, sends player events to its OnPlayerEventListener and covers,
 * and passes the covers' requests to its OnVideoViewEventHandler.
 */
package com.kk.taurus.playerbase.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.BaseCover;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

/** Call it on the main thread. */
public class BaseVideoView extends FrameLayout implements SurfaceHolder.Callback {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_PLAYBACK_COMPLETE = 6;

    private final FrameLayout coverContainer;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;
    private DataSource dataSource;
    private int state = STATE_IDLE;
    private boolean startWhenPrepared;
    /** prepareAsync was called on this player; a second call would throw. */
    private boolean preparing;
    private int seekWhenPrepared;

    private ReceiverGroup receiverGroup;
    private OnVideoViewEventHandler eventHandler;
    private OnPlayerEventListener playerEventListener;

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library lets the render view and the decoder plan be chosen. Here the view is always
        // a SurfaceView and the decoder is always android.media.MediaPlayer.
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
        coverContainer = new FrameLayout(context);
        addView(coverContainer);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }

    /** The covers' views are laid over the video in the group's order. */
    public void setReceiverGroup(ReceiverGroup group) {
        coverContainer.removeAllViews();
        receiverGroup = group;
        for (BaseCover cover : group.getReceivers()) {
            cover.bindHost(this);
            coverContainer.addView(cover.getView());
        }
    }

    public void setEventHandler(OnVideoViewEventHandler handler) {
        this.eventHandler = handler;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        this.playerEventListener = listener;
    }

    /** Passes a cover's request to the event handler. */
    public void dispatchAssistEvent(int eventCode, Bundle bundle) {
        if (eventHandler != null) {
            eventHandler.onAssistHandle(this, eventCode, bundle);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        openPlayer();
    }

    /** Prepares first when needed; after a stop or an error loads the data source again. */
    public void start() {
        if (state == STATE_INITIALIZED) {
            startWhenPrepared = true;
            if (!preparing) {
                preparing = true;
                player.prepareAsync();
            }
        } else if (state == STATE_PREPARED || state == STATE_PAUSED || state == STATE_PLAYBACK_COMPLETE) {
            player.start();
            setState(STATE_STARTED, OnPlayerEventListener.PLAYER_EVENT_ON_START);
        } else if (state == STATE_STOPPED || state == STATE_ERROR) {
            rePlay(0);
        }
    }

    public void pause() {
        if (state == STATE_STARTED) {
            player.pause();
            setState(STATE_PAUSED, OnPlayerEventListener.PLAYER_EVENT_ON_PAUSE);
        }
        startWhenPrepared = false;
    }

    public void resume() {
        if (state == STATE_PAUSED) {
            player.start();
            setState(STATE_STARTED, OnPlayerEventListener.PLAYER_EVENT_ON_RESUME);
        }
    }

    /** Keeps the data source, so start() or rePlay() can play it again. */
    public void stop() {
        if (player != null && state != STATE_IDLE && state != STATE_STOPPED) {
            player.reset();
            startWhenPrepared = false;
            setState(STATE_STOPPED, OnPlayerEventListener.PLAYER_EVENT_ON_STOP);
        }
    }

    /** Releases the MediaPlayer; back to STATE_IDLE. */
    public void stopPlayback() {
        releasePlayer();
        state = STATE_IDLE;
    }

    /** Loads the data source again and plays it from msc; nothing without a source. */
    public void rePlay(int msc) {
        if (dataSource != null && openPlayer()) {
            seekWhenPrepared = msc;
            start();
        }
    }

    public int getState() {
        return state;
    }

    public boolean isInPlaybackState() {
        return player != null && state >= STATE_PREPARED && state != STATE_STOPPED;
    }

    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    private boolean openPlayer() {
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            state = STATE_PREPARED;
            if (seekWhenPrepared > 0) {
                mp.seekTo(seekWhenPrepared);
            }
            if (startWhenPrepared) {
                start();
            }
        });
        player.setOnCompletionListener(mp -> setState(STATE_PLAYBACK_COMPLETE, OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE));
        player.setOnErrorListener((mp, what, extra) -> {
            // Errors reach the player event listener and the covers as a player event here, while
            // the library reports them through its separate error event listener.
            setState(STATE_ERROR, OnPlayerEventListener.PLAYER_EVENT_ON_ERROR);
            return true;
        });
        try {
            player.setDataSource(dataSource.getData());
            player.setDisplay(surfaceHolder);
        } catch (Exception e) {
            setState(STATE_ERROR, OnPlayerEventListener.PLAYER_EVENT_ON_ERROR);
            return false;
        }
        state = STATE_INITIALIZED;
        return true;
    }

    private void releasePlayer() {
        startWhenPrepared = preparing = false;
        seekWhenPrepared = 0;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(int newState, int eventCode) {
        state = newState;
        if (playerEventListener != null) {
            // Only start, pause, resume, stop, completion and error events are sent, each with a
            // null bundle. The library also sends events such as prepared, buffering and timer
            // updates, some carrying data in their bundle.
            playerEventListener.onPlayerEvent(eventCode, null);
        }
        if (receiverGroup != null) {
            receiverGroup.dispatchPlayerEvent(eventCode, null);
        }
    }
}
