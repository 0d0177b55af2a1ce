/*
 * Prepares process-wide state once, before any activity runs. SPHelper is initialised before the
 * saved token is read from it, then file storage and the saved language are set up. The lifecycle
 * callbacks keep ActivityController's stack matching the live activities, which lets exitApp
 * finish them all. NetworkStateReceiver is registered for connectivity changes and is also asked
 * once at start, so camera state reflects the network already present.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.config.GlobalState;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.MultiLanguageUtil;

/**
 * Process start: app version, saved token, storage folders, the activity stack, the saved
 * language and the Wi-Fi watcher.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // versionName from the package's own info; lookup of the app's own package should not
            // fail.
            GlobalState.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Consumers of appVersion must cope with null.
            GlobalState.appVersion = null;
        }
        // Must come before getToken, which reads from SPHelper.
        SPHelper.getInstance().init(this);
        GlobalState.token = SPHelper.getInstance().getToken();
        FileManager.getInstance().init(this);
        MultiLanguageUtil.applySavedLanguage(this);
        // A new process starts with no live activities.
        ActivityController.getInstance().getActivityStack().clear();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Pushed on creation, popped on destruction, so the stack holds only activities
                // not yet destroyed.
                ActivityController.getInstance().push(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityController.getInstance().remove(activity);
            }
        });

        // Not WifiManager.NETWORK_STATE_CHANGED_ACTION: it would only repeat the camera request.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkStateReceiver receiver = NetworkStateReceiver.getInstance();
        // From API 33 registerReceiver takes an export flag; older releases only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        // The current state counts too, not only later changes.
        receiver.checkNetwork(this);
    }

    public static boolean isDebug(Context context) {
        // True when the installed build carries FLAG_DEBUGGABLE, tested as a single bit of the
        // flags word.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
