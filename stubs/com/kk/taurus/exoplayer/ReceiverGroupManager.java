/*
 * Stand-in for the player demo's ReceiverGroupManager (com.kk.taurus.exoplayer): a small
 * stand-in written from the project's calls. Builds the receiver group of a video screen.
 */
package com.kk.taurus.exoplayer;

import android.content.Context;

import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

public class ReceiverGroupManager {
    /** Key of the ControllerCover in the groups made here. */
    public static final String KEY_CONTROLLER_COVER = "controller_cover";

    private static final ReceiverGroupManager INSTANCE = new ReceiverGroupManager();

    private ReceiverGroupManager() {
    }

    public static ReceiverGroupManager get() {
        return INSTANCE;
    }

    /** A new group holding a ControllerCover under "controller_cover". */
    public ReceiverGroup getReceiverGroup(Context context) {
        ReceiverGroup group = new ReceiverGroup();
        group.addReceiver(KEY_CONTROLLER_COVER, new ControllerCover(context));
        return group;
    }
}
