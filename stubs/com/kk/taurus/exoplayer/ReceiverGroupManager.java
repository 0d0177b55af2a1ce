/*
 * Stand-in for the player demo's ReceiverGroupManager (com.kk.taurus.exoplayer), written from the
 * project's calls: builds the receiver group of a video screen.
 */
package com.kk.taurus.exoplayer;

import android.content.Context;

import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

public class ReceiverGroupManager {
    private static final ReceiverGroupManager INSTANCE = new ReceiverGroupManager();

    public static ReceiverGroupManager get() {
        return INSTANCE;
    }

    /** A new group holding a ControllerCover under "controller_cover". */
    public ReceiverGroup getReceiverGroup(Context context) {
        ReceiverGroup group = new ReceiverGroup();
        group.addReceiver("controller_cover", new ControllerCover(context));
        return group;
    }
}
