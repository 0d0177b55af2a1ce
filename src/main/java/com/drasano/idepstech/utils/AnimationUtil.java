package com.drasano.idepstech.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations. The "in" slides make the view VISIBLE before they start and the "out" slides
 * hide it, so a caller reading getVisibility() right after the call sees the new state. The
 * repeating ones (selfRotate, alpha) run until clearAnimation().
 */
public class AnimationUtil {
    public static final long DURATION = 300;

    private AnimationUtil() {
    }

    public static void transOutRight(View view) {
        slideOut(view, Animation.RELATIVE_TO_SELF, 1f, 0f, View.GONE, null);
    }

    public static void transInRight(View view) {
        slideIn(view, 1f, 0f, null);
    }

    public static void transOutBottom(View view) {
        transOutBottom(view, null);
    }

    /**
     * With a listener the caller decides the final visibility in onAnimationEnd; the view stays
     * visible while it slides out. Without one it is GONE at once.
     */
    public static void transOutBottom(View view, Animation.AnimationListener listener) {
        slideOut(view, Animation.RELATIVE_TO_SELF, 0f, 1f, View.GONE, listener);
    }

    public static void transInBottom(View view) {
        slideIn(view, 0f, 1f, null);
    }

    public static void transOutTop(View view) {
        slideOut(view, Animation.RELATIVE_TO_SELF, 0f, -1f, View.GONE, null);
    }

    public static void transInTop(View view) {
        slideIn(view, 0f, -1f, null);
    }

    /**
     * Starts from (fromX, fromY) in the view's own size and ends in place.
     */
    private static void slideIn(View view, float fromX, float fromY, Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(DURATION);
        start(view, animation, listener);
    }

    /**
     * Moves from in place to (toX, toY) in the view's own size. Without a listener the view gets
     * endVisibility right away, after the animation started (the parent then keeps drawing it as a
     * disappearing child until the slide ends); with a listener the caller hides it in
     * onAnimationEnd.
     */
    private static void slideOut(View view, int type, float toX, float toY, int endVisibility,
                                 Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(
                type, 0f, type, toX, type, 0f, type, toY);
        animation.setDuration(DURATION);
        start(view, animation, listener);
        if (listener == null) {
            view.setVisibility(endVisibility);
        }
    }

    /**
     * Endless rotation around the view's centre; restarts on every call.
     */
    public static void selfRotate(View view) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        view.startAnimation(animation);
    }

    /**
     * Endless blinking (1 to 0.2 and back).
     */
    public static void alpha(View view) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
        animation.setDuration(600);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * Fades from 1 to 0; the listener gets onAnimationEnd when it finishes.
     */
    public static void fadeOut(View view, Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(DURATION);
        animation.setFillAfter(true);
        start(view, animation, listener);
    }

    /**
     * Starts a finite animation. The listener's onAnimationEnd is called exactly once: by the
     * animation itself, or shortly after the duration if the view was never drawn (so the
     * animation never ran). The fallback is skipped when another animation replaced this one.
     */
    private static void start(final View view, final Animation animation, final Animation.AnimationListener listener) {
        if (listener == null) {
            view.startAnimation(animation);
            return;
        }
        final boolean[] ended = {false};
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                listener.onAnimationStart(a);
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (!ended[0]) {
                    ended[0] = true;
                    listener.onAnimationEnd(a);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                listener.onAnimationRepeat(a);
            }
        });
        view.startAnimation(animation);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ended[0] && !animation.hasStarted() && view.getAnimation() == animation) {
                    ended[0] = true;
                    view.clearAnimation();
                    listener.onAnimationEnd(animation);
                }
            }
        }, animation.getDuration() + 200);
    }
}
