package com.generalplus.ffmpegLib;

import android.util.Log;

/**
 * Logging for the native player under the tag "DDLog"; called from native callback threads.
 */
public class DDLog {
    private static final String TAG = "DDLog";

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
