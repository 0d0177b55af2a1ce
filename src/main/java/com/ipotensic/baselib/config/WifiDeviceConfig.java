package com.ipotensic.baselib.config;

import java.util.List;

/**
 * What the Wi-Fi camera reports on /device/info, plus the detach flag kept by BaseActivity.
 */
public class WifiDeviceConfig {
    public boolean isDeviceDetached = false;
    public String model;
    public String wifiCameraVersion;
    public String streamUrl;
    public int curChannel;
    /** Resolutions as "WxH", e.g. "1280x720". */
    public List<String> wifiSupportResolutionList;
    public String curWifiResolution;
    public int curWifiResolutionIndex = -1;
    public int wifiResolutionWidth;
    public int wifiResolutionHeight;

    /**
     * Sets the current resolution ("WxH") with its width, height and index in the supported list.
     */
    public void setCurWifiResolution(String resolution) {
        curWifiResolution = resolution;
        curWifiResolutionIndex = wifiSupportResolutionList.indexOf(resolution);
        String[] parts = resolution.split("x");
        wifiResolutionWidth = Integer.parseInt(parts[0]);
        wifiResolutionHeight = Integer.parseInt(parts[1]);
    }
}
