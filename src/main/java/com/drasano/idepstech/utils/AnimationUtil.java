package com.drasano.idepstech.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations. The "in" slides make the view VISIBLE and the "out" slides hide it at once, so a
 * caller reading getVisibility() right after the call sees the new state. The repeating ones
 * (selfRotate, alpha) run until clearAnimation().
 */
public class AnimationUtil {
    private static final long DURATION = 300;

    public static void transOutRight(View view) {
        slide(view, 0f, 1f, 0f, 0f, null);
    }

    public static void transInRight(View view) {
        slide(view, 1f, 0f, 0f, 0f, null);
    }

    public static void transOutBottom(View view) {
        transOutBottom(view, null);
    }

    /**
     * With a listener the view stays visible while it slides and the caller hides it in
     * onAnimationEnd.
     */
    public static void transOutBottom(View view, Animation.AnimationListener listener) {
        slide(view, 0f, 0f, 0f, 1f, listener);
    }

    public static void transInBottom(View view) {
        slide(view, 0f, 0f, 1f, 0f, null);
    }

    public static void transOutTop(View view) {
        slide(view, 0f, 0f, 0f, -1f, null);
    }

    public static void transInTop(View view) {
        slide(view, 0f, 0f, -1f, 0f, null);
    }

    /**
     * Offsets are in the view's own size; a slide that ends in place is an "in" slide.
     */
    private static void slide(View view, float fromX, float toX, float fromY, float toY, Animation.AnimationListener listener) {
        boolean in = toX == 0f && toY == 0f;
        if (in) {
            view.setVisibility(View.VISIBLE);
        }
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        start(view, animation, DURATION, listener);
        if (!in && listener == null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void selfRotate(View view) {
        Animation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        start(view, animation, 1000, null);
    }

    /**
     * Endless blinking (1 to 0.2 and back).
     */
    public static void alpha(View view) {
        Animation animation = new AlphaAnimation(1f, 0.2f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        start(view, animation, 600, null);
    }

    public static void fadeOut(View view, Animation.AnimationListener listener) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setFillAfter(true);
        start(view, animation, DURATION, listener);
    }

    private static void start(View view, Animation animation, long duration, Animation.AnimationListener listener) {
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
