package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permission requests of one activity. The activity forwards onRequestPermissionsResult
 * and onActivityResult here; each pending request is answered once, by request code.
 */
public class PermissionManager {
    private final Activity activity;
    private final Map<Integer, Request> pending = new HashMap<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for the permissions not granted yet. When all are already granted onGranted runs at
     * once; otherwise the system dialog is shown and the listener is called from
     * onRequestPermissionsResult: onGranted only when every permission was granted, else onDenied.
     * A new request with the same code replaces the previous one.
     */
    public void request(int requestCode, String[] permissions, OnPermissionListener listener) {
        List<String> missing = getMissing(permissions);
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onGranted();
            }
            return;
        }
        pending.put(requestCode, new Request(permissions, listener));
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /**
     * True when every permission is granted (always true before Android 6).
     */
    public boolean hasPermissions(String... permissions) {
        return getMissing(permissions).isEmpty();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request = pending.remove(requestCode);
        if (request == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // Permissions granted before the request are not part of the results, so they are
        // checked again as a whole.
        granted = granted && hasPermissions(request.permissions);
        request.dispatch(granted);
    }

    /**
     * A result for a pending request code (e.g. back from the app's system settings page)
     * re-checks the permissions and answers the request.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Request request = pending.remove(requestCode);
        if (request != null) {
            request.dispatch(hasPermissions(request.permissions));
        }
    }

    private List<String> getMissing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return missing;
        }
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private static class Request {
        final String[] permissions;
        final OnPermissionListener listener;

        Request(String[] permissions, OnPermissionListener listener) {
            this.permissions = permissions;
            this.listener = listener;
        }

        void dispatch(boolean granted) {
            if (listener == null) {
                return;
            }
            if (granted) {
                listener.onGranted();
            } else {
                listener.onDenied();
            }
        }
    }

    public interface OnPermissionListener {
        void onGranted();

        void onDenied();
    }
}
