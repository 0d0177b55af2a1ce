/*
 * Stand-in for the player library's receiver base (com.kk.taurus.playerbase.receiver): a small
 * stand-in written from the project's calls (the covers of ReceiverGroupManager build on it).
 */
package com.kk.taurus.playerbase.receiver;

import android.content.Context;
import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

/**
 * A member of a ReceiverGroup: gets the player events and group values, and sends requests to
 * the video view's OnVideoViewEventHandler.
 */
public abstract class BaseReceiver {
    private final Context context;
    private ReceiverGroup group;
    private String key;
    private BaseVideoView host;

    public BaseReceiver(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    /** The key this receiver was added under, or null. */
    public final String getKey() {
        return key;
    }

    /** The group's values, or null while the receiver is in no group. */
    protected final ReceiverGroup.GroupValue getGroupValue() {
        return group == null ? null : group.getGroupValue();
    }

    void bindGroup(ReceiverGroup group, String key) {
        this.group = group;
        this.key = key;
    }

    /** Set by BaseVideoView.setReceiverGroup (null when the group is taken off). */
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

    /**
     * Sends a request (see OnVideoViewEventHandler's REQUEST_ codes) to the host's event handler;
     * nothing happens while there is no host.
     */
    public final void requestAssist(int eventCode, Bundle bundle) {
        if (host != null) {
            host.dispatchAssistEvent(eventCode, bundle);
        }
    }
}
