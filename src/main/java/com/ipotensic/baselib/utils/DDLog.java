package com.ipotensic.baselib.utils;

import android.util.Log;

/**
 * App-wide logging under the single tag "DDLog". Safe to call from any thread.
 */
public class DDLog {
    private static final String TAG = "DDLog";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
