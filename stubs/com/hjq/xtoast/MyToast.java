/*
 * Stand-in for the XToast library's MyToast (com.hjq.xtoast), written from the project's calls:
 * each text is shown as a plain Android Toast on the main thread.
 */
package com.hjq.xtoast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MyToast {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showWarn(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showFail(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * A long toast when durationMs is past a short toast's two seconds.
     */
    public static void showWarnWithTime(Context context, String text, int durationMs) {
        show(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String text, final int length) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, length).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
