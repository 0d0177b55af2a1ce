package com.ipotensic.baselib;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.WifiDeviceConfig;
import com.ipotensic.baselib.listeners.OnResponseListener;
import com.ipotensic.baselib.listeners.OnWifiResponseListener;
import com.ipotensic.baselib.okhttp.CallBackUtil;
import com.ipotensic.baselib.okhttp.JsonParser;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.utils.DDLog;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads the Wi-Fi camera's info into GlobalState.wifiDeviceConfig and tells the registered
 * listeners on the main thread; also drives the camera's exposure.
 */
public class DeviceInfoManager {
    private static final DeviceInfoManager instance = new DeviceInfoManager();

    private final CopyOnWriteArrayList<OnWifiResponseListener> callbacks = new CopyOnWriteArrayList<>();

    public static DeviceInfoManager getInstance() {
        return instance;
    }

    /**
     * A listener added once the info is known gets it at once (posted to the main thread).
     */
    public void addCallback(final OnWifiResponseListener listener) {
        final WifiDeviceConfig config = GlobalState.wifiDeviceConfig;
        if (callbacks.addIfAbsent(listener) && config != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callbacks.contains(listener)) {
                    listener.onGetInfo(config);
                }
            });
        }
    }

    public void removeCallback(OnWifiResponseListener listener) {
        callbacks.remove(listener);
    }

    /**
     * GET /device/info into a new GlobalState.wifiDeviceConfig, then every registered listener
     * and the given one (may be null) get it; on failure only the given one is told, with null.
     */
    public void getDeviceInfo(OnResponseListener<WifiDeviceConfig> listener) {
        RequestClient.getDeviceInfo(new Answer<WifiDeviceConfig>(listener, null) {
            @Override
            public WifiDeviceConfig onParseResponse(int id, Call call, Response response) throws Exception {
                String json = response.body().string();
                if (JsonParser.getResultCode(json) != 0) {
                    throw new IOException("device info failed: " + json);
                }
                JSONObject object = JSON.parseObject(json);
                WifiDeviceConfig config = new WifiDeviceConfig();
                config.model = object.getString("model");
                config.wifiCameraVersion = object.getString("version");
                config.streamUrl = object.getString("streamUrl");
                config.curChannel = object.getIntValue("channel");
                config.wifiSupportResolutionList = object.getJSONArray("resolutions").toJavaList(String.class);
                config.setCurWifiResolution(object.getString("resolution"));
                return GlobalState.wifiDeviceConfig = config;
            }

            @Override
            public void onResponse(int id, WifiDeviceConfig config) {
                for (OnWifiResponseListener callback : callbacks) {
                    callback.onGetInfo(config);
                }
                super.onResponse(id, config);
            }
        });
    }

    /**
     * The exposure calls: the listener gets true when the camera accepted the step.
     */
    public void addExposure(OnResponseListener<Boolean> listener) {
        setExposure("add", listener);
    }

    public void reduceExposure(OnResponseListener<Boolean> listener) {
        setExposure("reduce", listener);
    }

    public void restoreExposure(OnResponseListener<Boolean> listener) {
        setExposure("restore", listener);
    }

    private void setExposure(String action, OnResponseListener<Boolean> listener) {
        RequestClient.setExposure(action, new Answer<Boolean>(listener, false) {
            @Override
            public Boolean onParseResponse(int id, Call call, Response response) throws Exception {
                return JsonParser.getResultCode(response.body().string()) == 0;
            }
        });
    }

    /**
     * Hands the answer, or the fallback on failure, to the listener (may be null).
     */
    private abstract static class Answer<T> extends CallBackUtil<T> {
        private final OnResponseListener<T> listener;
        private final T fallback;

        Answer(OnResponseListener<T> listener, T fallback) {
            this.listener = listener;
            this.fallback = fallback;
        }

        @Override
        public void onResponse(int id, T value) {
            if (listener != null) {
                listener.onResponse(value);
            }
        }

        @Override
        public void onFailure(int id, Call call, Exception exception) {
            DDLog.e("camera request " + id + " failed: " + exception.getMessage());
            if (listener != null) {
                listener.onResponse(fallback);
            }
        }
    }
}
