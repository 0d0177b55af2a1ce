/*
 * Stand-in for the player library's BaseVideoView (com.kk.taurus.playerbase.widget): a small
 * stand-in written from the project's calls. A FrameLayout that plays a DataSource through
 * android.media.MediaPlayer on a SurfaceView, keeps a state int, sends player events to its
 * OnPlayerEventListener and receivers, and passes the covers' requests to its
 * OnVideoViewEventHandler.
 */
package com.kk.taurus.playerbase.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.BaseCover;
import com.kk.taurus.playerbase.receiver.BaseReceiver;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

/**
 * Video view. Call it on the main thread. States: {@link #STATE_IDLE} until a data source is set,
 * {@link #STATE_INITIALIZED} while it is set or being prepared, then PREPARED, STARTED, PAUSED,
 * STOPPED, PLAYBACK_COMPLETE (6) or ERROR. Events: the PLAYER_EVENT_ codes of
 * OnPlayerEventListener.
 */
public class BaseVideoView extends FrameLayout {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_PLAYBACK_COMPLETE = 6;

    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final SurfaceView surfaceView;
    private final FrameLayout coverContainer;
    private SurfaceHolder surfaceHolder;

    private MediaPlayer player;
    private DataSource dataSource;
    private int state = STATE_IDLE;
    private boolean preparing;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;
    private int videoWidth;
    private int videoHeight;

    private ReceiverGroup receiverGroup;
    private OnVideoViewEventHandler eventHandler;
    private OnPlayerEventListener playerEventListener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_STARTED) {
                sendProgress();
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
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
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverContainer = new FrameLayout(context);
        addView(coverContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Replaces the receivers; the covers' views are laid over the video in the group's order. */
    public void setReceiverGroup(ReceiverGroup group) {
        if (receiverGroup != null) {
            for (BaseReceiver receiver : receiverGroup.getReceivers()) {
                receiver.bindHost(null);
            }
        }
        coverContainer.removeAllViews();
        receiverGroup = group;
        if (group != null) {
            for (BaseReceiver receiver : group.getReceivers()) {
                receiver.bindHost(this);
                if (receiver instanceof BaseCover) {
                    View view = ((BaseCover) receiver).getView();
                    coverContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    public ReceiverGroup getReceiverGroup() {
        return receiverGroup;
    }

    public void setEventHandler(OnVideoViewEventHandler handler) {
        this.eventHandler = handler;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        this.playerEventListener = listener;
    }

    /** Passes a receiver's request to the event handler. */
    public void dispatchAssistEvent(int eventCode, Bundle bundle) {
        if (eventHandler != null) {
            eventHandler.onAssistHandle(this, eventCode, bundle);
        }
    }

    /** Releases any current playback and loads the data source (state INITIALIZED or ERROR). */
    public void setDataSource(DataSource dataSource) {
        releasePlayer();
        this.dataSource = dataSource;
        openPlayer();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Starts playback: prepares first when needed, continues from PREPARED, PAUSED or
     * PLAYBACK_COMPLETE, and reloads the data source after a stop or an error.
     */
    public void start() {
        switch (state) {
            case STATE_INITIALIZED:
                startWhenPrepared = true;
                prepare();
                break;
            case STATE_PREPARED:
            case STATE_PAUSED:
            case STATE_PLAYBACK_COMPLETE:
                player.start();
                state = STATE_STARTED;
                sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_START, null);
                startProgress();
                break;
            case STATE_STOPPED:
            case STATE_ERROR:
                rePlay(0);
                break;
            default:
                break;
        }
    }

    public void pause() {
        if (state == STATE_STARTED) {
            player.pause();
            state = STATE_PAUSED;
            removeCallbacks(progressTask);
            sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PAUSE, null);
        } else if (preparing) {
            startWhenPrepared = false;
        }
    }

    public void resume() {
        if (state == STATE_PAUSED) {
            player.start();
            state = STATE_STARTED;
            sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_RESUME, null);
            startProgress();
        }
    }

    /** Stops playback; the data source is kept, so start() or rePlay() can play it again. */
    public void stop() {
        if (player == null || state == STATE_IDLE || state == STATE_STOPPED) {
            return;
        }
        removeCallbacks(progressTask);
        startWhenPrepared = false;
        try {
            if (preparing || state == STATE_ERROR || state == STATE_INITIALIZED) {
                player.reset();
                preparing = false;
            } else {
                player.stop();
            }
        } catch (IllegalStateException ignored) {
            player.reset();
        }
        state = STATE_STOPPED;
        sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_STOP, null);
    }

    /** Releases the MediaPlayer; the view is back to STATE_IDLE. */
    public void stopPlayback() {
        boolean hadPlayer = player != null;
        releasePlayer();
        state = STATE_IDLE;
        if (hadPlayer) {
            sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_RELEASE, null);
        }
    }

    /** Loads the current data source again and plays it from msc; nothing without a source. */
    public void rePlay(int msc) {
        if (dataSource == null) {
            return;
        }
        releasePlayer();
        if (openPlayer()) {
            seekWhenPrepared = msc;
            startWhenPrepared = true;
            prepare();
        }
    }

    public void seekTo(int msc) {
        if (isInPlaybackState()) {
            player.seekTo(msc);
        } else if (preparing) {
            seekWhenPrepared = msc;
        }
    }

    public int getState() {
        return state;
    }

    /** True once prepared: PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETE. */
    public boolean isInPlaybackState() {
        return player != null && (state == STATE_PREPARED || state == STATE_STARTED
                || state == STATE_PAUSED || state == STATE_PLAYBACK_COMPLETE);
    }

    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    /** Position in ms, 0 before prepared. */
    public int getCurrentPosition() {
        return isInPlaybackState() ? player.getCurrentPosition() : 0;
    }

    /** Duration in ms, 0 before prepared. */
    public int getDuration() {
        return isInPlaybackState() ? player.getDuration() : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                fitSurface();
            }
        });
    }

    private boolean openPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player || state == STATE_ERROR) {
                    return;
                }
                state = STATE_PLAYBACK_COMPLETE;
                removeCallbacks(progressTask);
                sendProgress();
                sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE, null);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    onPlayerError(what, extra, "media player error");
                }
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                fitSurface();
                Bundle bundle = new Bundle();
                bundle.putInt(OnPlayerEventListener.KEY_WIDTH, width);
                bundle.putInt(OnPlayerEventListener.KEY_HEIGHT, height);
                sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_VIDEO_SIZE_CHANGE, bundle);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_SEEK_COMPLETE, null);
            }
        });
        try {
            player.setDataSource(dataSource.getData());
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
        } catch (Exception e) {
            onPlayerError(0, 0, String.valueOf(e.getMessage()));
            return false;
        }
        state = STATE_INITIALIZED;
        Bundle bundle = new Bundle();
        bundle.putString(OnPlayerEventListener.KEY_TITLE, dataSource.getTitle());
        sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_DATA_SOURCE_SET, bundle);
        return true;
    }

    private void prepare() {
        if (preparing || player == null) {
            return;
        }
        try {
            preparing = true;
            player.prepareAsync();
        } catch (Exception e) {
            preparing = false;
            onPlayerError(0, 0, String.valueOf(e.getMessage()));
        }
    }

    private void onPlayerPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        preparing = false;
        state = STATE_PREPARED;
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        fitSurface();
        Bundle bundle = new Bundle();
        bundle.putInt(OnPlayerEventListener.KEY_DURATION, mp.getDuration());
        sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PREPARED, bundle);
        if (seekWhenPrepared > 0) {
            mp.seekTo(seekWhenPrepared);
        }
        seekWhenPrepared = 0;
        if (startWhenPrepared) {
            startWhenPrepared = false;
            start();
        }
    }

    private void onPlayerError(int what, int extra, String message) {
        preparing = false;
        startWhenPrepared = false;
        state = STATE_ERROR;
        removeCallbacks(progressTask);
        Bundle bundle = new Bundle();
        bundle.putInt(OnPlayerEventListener.KEY_WHAT, what);
        bundle.putInt(OnPlayerEventListener.KEY_EXTRA, extra);
        bundle.putString(OnPlayerEventListener.KEY_MESSAGE, message);
        sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_ERROR, bundle);
    }

    private void releasePlayer() {
        removeCallbacks(progressTask);
        preparing = false;
        startWhenPrepared = false;
        seekWhenPrepared = 0;
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            old.reset();
            old.release();
        }
    }

    private void startProgress() {
        removeCallbacks(progressTask);
        sendProgress();
        postDelayed(progressTask, PROGRESS_INTERVAL_MS);
    }

    private void sendProgress() {
        if (player == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(OnPlayerEventListener.KEY_CURRENT, player.getCurrentPosition());
        bundle.putInt(OnPlayerEventListener.KEY_DURATION, player.getDuration());
        sendEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PROGRESS, bundle);
    }

    private void sendEvent(int eventCode, Bundle bundle) {
        if (playerEventListener != null) {
            playerEventListener.onPlayerEvent(eventCode, bundle);
        }
        if (receiverGroup != null) {
            receiverGroup.dispatchPlayerEvent(eventCode, bundle);
        }
    }

    /** Sizes the surface to the largest box of the video's aspect ratio that fits this view. */
    private void fitSurface() {
        int w = getWidth();
        int h = getHeight();
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        int newW = LayoutParams.MATCH_PARENT;
        int newH = LayoutParams.MATCH_PARENT;
        if (videoWidth > 0 && videoHeight > 0 && w > 0 && h > 0) {
            if ((long) videoWidth * h > (long) w * videoHeight) {
                newW = w;
                newH = (int) ((long) w * videoHeight / videoWidth);
            } else {
                newH = h;
                newW = (int) ((long) h * videoWidth / videoHeight);
            }
        }
        if (lp.width != newW || lp.height != newH) {
            lp.width = newW;
            lp.height = newH;
            surfaceView.setLayoutParams(lp);
        }
    }
}
