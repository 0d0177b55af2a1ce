package com.ipotensic.baselib.config;

import com.ipotensic.baselib.Token;

/**
 * Process-wide state the screens read. Each value is written by the code that learns it.
 */
public class GlobalState {

    /**
     * Screen size, always in landscape order (width >= height).
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Version name shown by the screens; set at app start, null until then.
     */
    public static String appVersion;

    /**
     * Logged-in account, or null. Set at login and restored from SPHelper at start.
     */
    public static volatile Token token;

    public static volatile boolean isWifiDeviceConnected = false;

    /**
     * Info of the connected Wi-Fi camera, replaced by DeviceInfoManager on every read.
     */
    public static volatile WifiDeviceConfig wifiDeviceConfig;

    /**
     * Set by the USB code while a USB camera is attached.
     */
    public static volatile UsbDeviceConfig usbDeviceConfig;

    /**
     * Chroma layout the recorder expects from YuvDecodeThread; NV21 keeps the layout as built.
     */
    public static volatile YUV_FORMAT supportFormat = YUV_FORMAT.NV21;

    public static boolean isUsbDeviceAttached() {
        return usbDeviceConfig != null;
    }

    /**
     * True when the connected Wi-Fi camera reports the model "WMS010".
     */
    public static boolean isWMS010() {
        WifiDeviceConfig config = wifiDeviceConfig;
        return config != null && "WMS010".equals(config.model);
    }

    public enum YUV_FORMAT {
        NV12, NV21, YUV420, YV12
    }
}
