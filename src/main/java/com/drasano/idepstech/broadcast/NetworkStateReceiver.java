package com.drasano.idepstech.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ipotensic.baselib.DeviceInfoManager;
import com.ipotensic.baselib.config.GlobalState;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches Wi-Fi (registered by MyApplication). On Wi-Fi it asks the camera for its info and the
 * camera counts as connected once it answers; without Wi-Fi the camera state is cleared.
 * Listeners are told on the main thread, only on a change.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final NetworkStateReceiver instance = new NetworkStateReceiver();

    private final CopyOnWriteArrayList<onWifiCameraConnectListener> listeners = new CopyOnWriteArrayList<>();

    public static NetworkStateReceiver getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkNetwork(context);
    }

    /**
     * Acts on the current connectivity (main thread); also called once at start.
     */
    public void checkNetwork(final Context context) {
        if (!isWifiConnected(context)) {
            GlobalState.wifiDeviceConfig = null;
            setConnected(false);
        } else if (!GlobalState.isWifiDeviceConnected) {
            DeviceInfoManager.getInstance().getDeviceInfo(config -> {
                if (config != null && isWifiConnected(context)) {
                    setConnected(true);
                } else if (config != null) {
                    GlobalState.wifiDeviceConfig = null; // answered after Wi-Fi went
                }
            });
        }
    }

    private void setConnected(boolean connected) {
        if (GlobalState.isWifiDeviceConnected != connected) {
            GlobalState.isWifiDeviceConnected = connected;
            for (onWifiCameraConnectListener listener : listeners) {
                listener.onWifiConnectStateChanged(connected);
            }
        }
    }

    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * Adding twice keeps one entry; a new listener is told true at once while the camera is
     * connected.
     */
    public void addWifiCameraConnectListener(onWifiCameraConnectListener listener) {
        if (listeners.addIfAbsent(listener) && GlobalState.isWifiDeviceConnected) {
            listener.onWifiConnectStateChanged(true);
        }
    }

    public void removeCallback(onWifiCameraConnectListener listener) {
        listeners.remove(listener);
    }

    public interface onWifiCameraConnectListener {
        void onWifiConnectStateChanged(boolean isConnected);
    }
}
