package com.drasano.idepstech.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ipotensic.baselib.DeviceInfoManager;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.WifiDeviceConfig;
import com.ipotensic.baselib.listeners.OnResponseListener;
import com.ipotensic.baselib.utils.DDLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches Wi-Fi connectivity (registered by MyApplication). When Wi-Fi comes up it asks the
 * camera for its info; once the camera answers, GlobalState.isWifiDeviceConnected becomes true
 * and the listeners are told true. When Wi-Fi goes the state is cleared and they are told false.
 * While Wi-Fi is up without a camera answer the request is repeated every RETRY_DELAY_MS.
 * Listeners are called on the main thread, and only on a change.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final long RETRY_DELAY_MS = 5000;

    private static volatile NetworkStateReceiver instance;

    private final List<onWifiCameraConnectListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context appContext;
    private boolean isWifiConnected = false;
    private boolean isRequesting = false;
    /**
     * Bumped whenever Wi-Fi goes, so an answer to an older request is ignored.
     */
    private int generation = 0;

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (appContext != null) {
                checkNetwork(appContext);
            }
        }
    };

    private NetworkStateReceiver() {
    }

    public static NetworkStateReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkStateReceiver.class) {
                if (instance == null) {
                    instance = new NetworkStateReceiver();
                }
            }
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkNetwork(context);
    }

    /**
     * Reads the current connectivity and acts on it; also used once at start.
     */
    public void checkNetwork(final Context context) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkNetwork(context);
                }
            });
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext != app) {
            // A new application (process start): nothing from an earlier one is pending.
            generation++;
            isRequesting = false;
            appContext = app;
        }
        mainHandler.removeCallbacks(retryRunnable);
        if (isWifiConnected(appContext)) {
            isWifiConnected = true;
            if (!GlobalState.isWifiDeviceConnected) {
                requestDeviceInfo();
            }
        } else {
            isWifiConnected = false;
            onWifiLost();
        }
    }

    private void requestDeviceInfo() {
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        final int requestGeneration = generation;
        DDLog.i("Wi-Fi connected, asking the camera for its info");
        try {
            DeviceInfoManager.getInstance().getDeviceInfo(new OnResponseListener<WifiDeviceConfig>() {
                @Override
                public void onResponse(final WifiDeviceConfig config) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceInfo(requestGeneration, config);
                        }
                    });
                }
            });
        } catch (Exception e) {
            DDLog.e("getDeviceInfo failed: " + e.getMessage());
            isRequesting = false;
            scheduleRetry();
        }
    }

    private void onDeviceInfo(int requestGeneration, WifiDeviceConfig config) {
        isRequesting = false;
        if (requestGeneration != generation || !isWifiConnected) {
            return;
        }
        if (config == null) {
            scheduleRetry();
            return;
        }
        GlobalState.wifiDeviceConfig = config;
        if (!GlobalState.isWifiDeviceConnected) {
            GlobalState.isWifiDeviceConnected = true;
            notifyListeners(true);
        }
    }

    private void scheduleRetry() {
        mainHandler.removeCallbacks(retryRunnable);
        if (isWifiConnected) {
            mainHandler.postDelayed(retryRunnable, RETRY_DELAY_MS);
        }
    }

    private void onWifiLost() {
        generation++;
        isRequesting = false;
        boolean wasConnected = GlobalState.isWifiDeviceConnected;
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.wifiDeviceConfig = null;
        if (wasConnected) {
            notifyListeners(false);
        }
    }

    private static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private void notifyListeners(boolean isConnected) {
        List<onWifiCameraConnectListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (onWifiCameraConnectListener listener : copy) {
            listener.onWifiConnectStateChanged(isConnected);
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Adding twice keeps one entry. A listener added while the camera is connected is told true at
     * once.
     */
    public void addWifiCameraConnectListener(onWifiCameraConnectListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
        if (GlobalState.isWifiDeviceConnected) {
            listener.onWifiConnectStateChanged(true);
        }
    }

    public void removeCallback(onWifiCameraConnectListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public interface onWifiCameraConnectListener {
        void onWifiConnectStateChanged(boolean isConnected);
    }
}
