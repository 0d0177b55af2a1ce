package com.ipotensic.baselib;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads the Wi-Fi camera's info into GlobalState.wifiDeviceConfig and tells the registered
 * listeners on the main thread; also drives the camera's exposure.
 */
public class DeviceInfoManager {
    private static volatile DeviceInfoManager instance;

    private final List<OnWifiResponseListener> callbacks = new CopyOnWriteArrayList<>();

    private DeviceInfoManager() {
    }

    public static DeviceInfoManager getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoManager.class) {
                if (instance == null) {
                    instance = new DeviceInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers a listener. When the info is already known it gets onGetInfo at once (posted to
     * the main thread).
     */
    public void addCallback(final OnWifiResponseListener listener) {
        if (listener == null || callbacks.contains(listener)) {
            return;
        }
        callbacks.add(listener);
        final WifiDeviceConfig config = GlobalState.wifiDeviceConfig;
        if (config != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks.contains(listener)) {
                        listener.onGetInfo(config);
                    }
                }
            });
        }
    }

    public void removeCallback(OnWifiResponseListener listener) {
        callbacks.remove(listener);
    }

    /**
     * GET /device/info. On success a new WifiDeviceConfig replaces GlobalState.wifiDeviceConfig,
     * then every registered listener and the given one (may be null) get it on the main thread.
     * On failure only the given listener is told, with null.
     */
    public void getDeviceInfo(final OnResponseListener<WifiDeviceConfig> listener) {
        RequestClient.getDeviceInfo(new CallBackUtil<WifiDeviceConfig>() {
            @Override
            public WifiDeviceConfig onParseResponse(int id, Call call, Response response) throws Exception {
                WifiDeviceConfig config = parseDeviceInfo(response.body().string());
                GlobalState.wifiDeviceConfig = config;
                return config;
            }

            @Override
            public void onResponse(int id, WifiDeviceConfig config) {
                for (OnWifiResponseListener callback : callbacks) {
                    callback.onGetInfo(config);
                }
                if (listener != null) {
                    listener.onResponse(config);
                }
            }

            @Override
            public void onFailure(int id, Call call, Exception exception) {
                DDLog.e("获取设备信息失败:" + exception.getMessage());
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        });
    }

    /**
     * Raises the camera's exposure one step; the listener gets true when the camera accepted it.
     */
    public void addExposure(OnResponseListener<Boolean> listener) {
        setExposure("add", listener);
    }

    public void reduceExposure(OnResponseListener<Boolean> listener) {
        setExposure("reduce", listener);
    }

    /**
     * Back to the default exposure (0).
     */
    public void restoreExposure(OnResponseListener<Boolean> listener) {
        setExposure("restore", listener);
    }

    private void setExposure(String action, final OnResponseListener<Boolean> listener) {
        RequestClient.setExposure(action, new CallBackUtil<Boolean>() {
            @Override
            public Boolean onParseResponse(int id, Call call, Response response) throws Exception {
                return JsonParser.getResultCode(response.body().string()) == 0;
            }

            @Override
            public void onResponse(int id, Boolean success) {
                if (listener != null) {
                    listener.onResponse(success);
                }
            }

            @Override
            public void onFailure(int id, Call call, Exception exception) {
                DDLog.e("设置曝光失败:" + exception.getMessage());
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
    }

    /**
     * Builds the config from a /device/info answer; a result other than 0 throws.
     */
    private static WifiDeviceConfig parseDeviceInfo(String json) throws IOException {
        JSONObject object = JSON.parseObject(json);
        if (object == null || !object.containsKey("result") || object.getIntValue("result") != 0) {
            throw new IOException("device info failed: " + json);
        }
        WifiDeviceConfig config = new WifiDeviceConfig();
        config.model = object.getString("model");
        config.wifiCameraVersion = object.getString("version");
        config.streamUrl = object.getString("streamUrl");
        config.curChannel = object.getIntValue("channel");
        List<String> resolutions = new ArrayList<>();
        JSONArray array = object.getJSONArray("resolutions");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                resolutions.add(array.getString(i));
            }
        }
        config.wifiSupportResolutionList = resolutions;
        config.setCurWifiResolution(object.getString("resolution"));
        return config;
    }
}
