package com.drasano.idepstech.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the live activities, kept by MyApplication's lifecycle callbacks.
 */
public class ActivityController {
    private static volatile ActivityController instance;
    private final Stack<Activity> activityStack = new Stack<>();

    private ActivityController() {
    }

    public static ActivityController getInstance() {
        if (instance == null) {
            synchronized (ActivityController.class) {
                if (instance == null) {
                    instance = new ActivityController();
                }
            }
        }
        return instance;
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    public void push(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.push(activity);
        }
    }

    public void remove(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Finishes every live activity, top first. The stack is copied because finishing can change it.
     */
    public void exitApp() {
        List<Activity> activities = new ArrayList<>(activityStack);
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
