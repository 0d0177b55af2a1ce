package com.drasano.idepstech.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stack of the live activities, kept by MyApplication's lifecycle callbacks.
 */
public class ActivityController {
    private static final ActivityController instance = new ActivityController();
    private final Stack<Activity> activityStack = new Stack<>();

    public static ActivityController getInstance() {
        return instance;
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    public void push(Activity activity) {
        activityStack.push(activity);
    }

    public void remove(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Finishes every live activity (a copy is walked: finishing changes the stack).
     */
    public void exitApp() {
        for (Activity activity : new ArrayList<>(activityStack)) {
            activity.finish();
        }
        activityStack.clear();
    }
}
