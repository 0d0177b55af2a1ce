/*
 * Stand-in for the player demo's PUtil (com.kk.taurus.exoplayer): a small stand-in written from
 * the project's calls. Screen and activity helpers.
 */
package com.kk.taurus.exoplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class PUtil {

    private PUtil() {
    }

    /**
     * True when the activity is the one the user sees: the top activity of one of the app's tasks
     * when the system reports it, else an activity that is not finishing and has window focus.
     */
    public static boolean isTopActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
            if (tasks != null) {
                for (ActivityManager.AppTask task : tasks) {
                    ComponentName top = task.getTaskInfo().topActivity;
                    if (top != null) {
                        if (top.equals(activity.getComponentName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // fall back to the window focus
        }
        return activity.hasWindowFocus();
    }

    /** dp to pixels, rounded. */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Current screen width in pixels. */
    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
