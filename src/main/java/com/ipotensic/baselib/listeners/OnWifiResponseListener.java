package com.ipotensic.baselib.listeners;

import com.ipotensic.baselib.config.WifiDeviceConfig;

/**
 * Registered with DeviceInfoManager; told on the main thread whenever the Wi-Fi camera's info is
 * (re)read.
 */
public interface OnWifiResponseListener {
    void onGetInfo(WifiDeviceConfig config);
}
