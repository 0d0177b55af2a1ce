/*
 * Stand-in for the player demo's PUtil (com.kk.taurus.exoplayer), written from the project's
 * calls: screen and activity helpers.
 */
package com.kk.taurus.exoplayer;

import android.app.Activity;
import android.content.Context;

public class PUtil {

    /** True while the activity is not finishing and has window focus. */
    public static boolean isTopActivity(Activity activity) {
        return !activity.isFinishing() && activity.hasWindowFocus();
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
