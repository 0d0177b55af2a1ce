package com.ipotensic.baselib.config;

import com.ipotensic.baselib.Token;

/**
 * Process-wide state the screens read, each value written by the code that learns it.
 */
public class GlobalState {
    /** Screen size in landscape order (width >= height). */
    public static int screenWidth;
    public static int screenHeight;
    public static String appVersion;
    /** Logged-in account, or null. */
    public static volatile Token token;
    public static volatile boolean isWifiDeviceConnected = false;
    public static volatile WifiDeviceConfig wifiDeviceConfig;
    /** Set while a USB camera is attached. */
    public static volatile UsbDeviceConfig usbDeviceConfig;
    /** Chroma layout the recorder expects from YuvDecodeThread. */
    public static volatile YUV_FORMAT supportFormat = YUV_FORMAT.NV21;

    public static boolean isUsbDeviceAttached() {
        return usbDeviceConfig != null;
    }

    public static boolean isWMS010() {
        WifiDeviceConfig config = wifiDeviceConfig;
        return config != null && "WMS010".equals(config.model);
    }

    public enum YUV_FORMAT {
        NV12, NV21, YUV420, YV12
    }
}
