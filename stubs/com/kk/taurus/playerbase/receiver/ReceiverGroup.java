/*
 * Stand-in for the player library's ReceiverGroup (com.kk.taurus.playerbase.receiver): a small
 * stand-in written from the project's calls. Named receivers (covers) plus shared group values.
 */
package com.kk.taurus.playerbase.receiver;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The receivers a BaseVideoView gives its player events to. Each value put in the group value is
 * passed at once to every receiver's onGroupValueUpdate.
 */
public class ReceiverGroup {
    private final Map<String, BaseReceiver> receivers = new LinkedHashMap<>();
    private final GroupValue groupValue = new GroupValue(this);

    public void addReceiver(String key, BaseReceiver receiver) {
        BaseReceiver old = receivers.put(key, receiver);
        if (old != null) {
            old.bindGroup(null, null);
        }
        receiver.bindGroup(this, key);
    }

    public void removeReceiver(String key) {
        BaseReceiver old = receivers.remove(key);
        if (old != null) {
            old.bindGroup(null, null);
        }
    }

    /** The receiver added under key, or null. */
    public BaseReceiver getReceiver(String key) {
        return receivers.get(key);
    }

    /** The receivers in the order they were added. */
    public List<BaseReceiver> getReceivers() {
        return new ArrayList<>(receivers.values());
    }

    public GroupValue getGroupValue() {
        return groupValue;
    }

    /** Gives a player event to every receiver. */
    public void dispatchPlayerEvent(int eventCode, Bundle bundle) {
        for (BaseReceiver receiver : getReceivers()) {
            receiver.onPlayerEvent(eventCode, bundle);
        }
    }

    /** Values shared by the app and the receivers of one group. */
    public static class GroupValue {
        private final ReceiverGroup group;
        private final Map<String, Object> values = new HashMap<>();

        GroupValue(ReceiverGroup group) {
            this.group = group;
        }

        public void putBoolean(String key, boolean value) {
            put(key, value);
        }

        public boolean getBoolean(String key) {
            return getBoolean(key, false);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Object value = values.get(key);
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }

        public Object get(String key) {
            return values.get(key);
        }

        private void put(String key, Object value) {
            values.put(key, value);
            for (BaseReceiver receiver : group.getReceivers()) {
                receiver.onGroupValueUpdate(key, value);
            }
        }
    }
}
