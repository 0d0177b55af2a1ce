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
    /**
     * Resolutions as "WxH", e.g. "1280x720".
     */
    public List<String> wifiSupportResolutionList;
    public String curWifiResolution;
    public int curWifiResolutionIndex = -1;
    public int wifiResolutionWidth;
    public int wifiResolutionHeight;

    /**
     * Sets the current resolution ("WxH"); also updates width, height and, when the value is in
     * the supported list, its index.
     */
    public void setCurWifiResolution(String resolution) {
        curWifiResolution = resolution;
        if (resolution == null) {
            return;
        }
        if (wifiSupportResolutionList != null && wifiSupportResolutionList.contains(resolution)) {
            curWifiResolutionIndex = wifiSupportResolutionList.indexOf(resolution);
        }
        String[] parts = resolution.trim().toLowerCase().split("x");
        if (parts.length == 2) {
            try {
                int width = Integer.parseInt(parts[0].trim());
                int height = Integer.parseInt(parts[1].trim());
                wifiResolutionWidth = width;
                wifiResolutionHeight = height;
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
