/*
 * Opens the system Wi-Fi settings screen; no new-task flag is added, so callers pass an Activity
 * context.
 */
package com.ipotensic.baselib.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class CommonUtil {

    public static void toSystemWifiSetting(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
