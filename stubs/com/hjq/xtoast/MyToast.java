/*
 * Stand-in for the toast helper of the XToast library (com.hjq.xtoast.MyToast): a small stand-in
 * written from the project's calls. It shows the text as a plain Android Toast.
 */
package com.hjq.xtoast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short messages. Safe to call from any thread: off the main thread the toast is posted to
 * the main Looper.
 */
public class MyToast {

    /** About the time Android shows a LENGTH_SHORT toast. */
    private static final int SHORT_MS = 2000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MyToast() {
    }

    /** A warning or information text, shown briefly. */
    public static void showWarn(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, 0);
    }

    /** A failure text; it stays longer than a warning. */
    public static void showFail(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG, 0);
    }

    /**
     * A warning shown for about durationMs: a long toast for more than two seconds, else a short
     * one, cancelled early when durationMs is shorter than the toast's own time.
     */
    public static void showWarnWithTime(Context context, String text, int durationMs) {
        show(context, text, durationMs > SHORT_MS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, durationMs);
    }

    private static void show(final Context context, final String text, final int length, final int cancelAfterMs) {
        if (context == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(context.getApplicationContext(), text, length);
                toast.show();
                if (cancelAfterMs > 0 && cancelAfterMs < SHORT_MS) {
                    MAIN.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast.cancel();
                        }
                    }, cancelAfterMs);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
