/*
 * Stand-in for the player library's OnPlayerEventListener (com.kk.taurus.playerbase.event),
 * written from the project's calls.
 */
package com.kk.taurus.playerbase.event;

import android.os.Bundle;

/** Player events of a BaseVideoView, on the main thread; the bundle may be null. */
public interface OnPlayerEventListener {
    int PLAYER_EVENT_ON_START = -99003;
    int PLAYER_EVENT_ON_PAUSE = -99004;
    int PLAYER_EVENT_ON_RESUME = -99005;
    int PLAYER_EVENT_ON_STOP = -99006;
    /** Playback reached the end; the state is then 6 (BaseVideoView.STATE_PLAYBACK_COMPLETE). */
    int PLAYER_EVENT_ON_PLAY_COMPLETE = -99016;
    int PLAYER_EVENT_ON_ERROR = -88001;

    void onPlayerEvent(int eventCode, Bundle bundle);
}
