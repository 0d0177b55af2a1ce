/*
 * Stand-in for the player library's ReceiverGroup (com.kk.taurus.playerbase.receiver), written
 * from the project's calls: named covers plus shared group values.
 */
package com.kk.taurus.playerbase.receiver;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/** The covers a BaseVideoView gives its player events to; group values go to every cover. */
public class ReceiverGroup {
    private final Map<String, BaseCover> receivers = new LinkedHashMap<>();
    private final GroupValue groupValue = new GroupValue();

    public void addReceiver(String key, BaseCover receiver) {
        receivers.put(key, receiver);
    }

    public BaseCover getReceiver(String key) {
        return receivers.get(key);
    }

    public Iterable<BaseCover> getReceivers() {
        return receivers.values();
    }

    public GroupValue getGroupValue() {
        return groupValue;
    }

    public void dispatchPlayerEvent(int eventCode, Bundle bundle) {
        for (BaseCover receiver : receivers.values()) {
            receiver.onPlayerEvent(eventCode, bundle);
        }
    }

    public class GroupValue {
        public void putBoolean(String key, boolean value) {
            for (BaseCover receiver : receivers.values()) {
                receiver.onGroupValueUpdate(key, value);
            }
        }
    }
}
