/*
 * Stand-in for the player library's cover base (com.kk.taurus.playerbase.receiver), written from
 * the project's calls: a member of a ReceiverGroup with a view laid over the video.
 */
package com.kk.taurus.playerbase.receiver;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public abstract class BaseCover {
    private final Context context;
    private View view;
    private BaseVideoView host;

    public BaseCover(Context context) {
        this.context = context;
    }

    /** The cover's view, made by onCreateCoverView on the first call. */
    public final View getView() {
        if (view == null) {
            view = onCreateCoverView(context);
        }
        return view;
    }

    protected abstract View onCreateCoverView(Context context);

    /** Set by BaseVideoView.setReceiverGroup. */
    public final void bindHost(BaseVideoView host) {
        this.host = host;
    }

    protected final BaseVideoView getHost() {
        return host;
    }

    public void onPlayerEvent(int eventCode, Bundle bundle) {
    }

    public void onGroupValueUpdate(String key, Object value) {
    }

    /** Sends a request (OnVideoViewEventHandler's REQUEST_ codes) to the host's event handler. */
    public final void requestAssist(int eventCode, Bundle bundle) {
        if (host != null) {
            host.dispatchAssistEvent(eventCode, bundle);
        }
    }
}
