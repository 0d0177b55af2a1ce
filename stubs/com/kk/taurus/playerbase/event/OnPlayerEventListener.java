/*
 * Stand-in for the player library's OnPlayerEventListener (com.kk.taurus.playerbase.event): a
 * small stand-in written from the project's calls. Lists the event codes BaseVideoView sends.
 */
package com.kk.taurus.playerbase.event;

import android.os.Bundle;

/**
 * Player events of a BaseVideoView, on the main thread. The bundle may be null.
 */
public interface OnPlayerEventListener {
    /** A data source was set; bundle: KEY_TITLE. */
    int PLAYER_EVENT_ON_DATA_SOURCE_SET = -99001;
    /** Prepared; bundle: KEY_DURATION. */
    int PLAYER_EVENT_ON_PREPARED = -99002;
    int PLAYER_EVENT_ON_START = -99003;
    int PLAYER_EVENT_ON_PAUSE = -99004;
    int PLAYER_EVENT_ON_RESUME = -99005;
    int PLAYER_EVENT_ON_STOP = -99006;
    /** stopPlayback released the player. */
    int PLAYER_EVENT_ON_RELEASE = -99007;
    int PLAYER_EVENT_ON_SEEK_COMPLETE = -99008;
    /** Every second while playing, and at completion; bundle: KEY_CURRENT, KEY_DURATION (ms). */
    int PLAYER_EVENT_ON_PROGRESS = -99010;
    /** bundle: KEY_WIDTH, KEY_HEIGHT. */
    int PLAYER_EVENT_ON_VIDEO_SIZE_CHANGE = -99011;
    /** Playback reached the end; the state is then 6 (BaseVideoView.STATE_PLAYBACK_COMPLETE). */
    int PLAYER_EVENT_ON_PLAY_COMPLETE = -99016;
    /** The player failed; bundle: KEY_WHAT, KEY_EXTRA, KEY_MESSAGE. */
    int PLAYER_EVENT_ON_ERROR = -88001;

    String KEY_TITLE = "title";
    String KEY_CURRENT = "current";
    String KEY_DURATION = "duration";
    String KEY_WIDTH = "width";
    String KEY_HEIGHT = "height";
    String KEY_WHAT = "what";
    String KEY_EXTRA = "extra";
    String KEY_MESSAGE = "message";

    void onPlayerEvent(int eventCode, Bundle bundle);
}
