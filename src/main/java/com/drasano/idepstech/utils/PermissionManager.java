package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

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
    private final Map<Integer, String[]> pendingPermissions = new HashMap<>();
    private final Map<Integer, OnPermissionListener> pendingListeners = new HashMap<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for the permissions not granted yet; when all are granted already onGranted runs at
     * once. The listener may be null.
     */
    public void request(int requestCode, String[] permissions, OnPermissionListener listener) {
        List<String> missing = getMissing(permissions);
        if (!missing.isEmpty()) {
            pendingPermissions.put(requestCode, permissions);
            pendingListeners.put(requestCode, listener);
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        } else if (listener != null) {
            listener.onGranted();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onActivityResult(requestCode, 0, null);
    }

    /**
     * Back from the system dialog (or the app's settings page): onGranted only when every
     * permission of the request is granted now, else onDenied.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String[] permissions = pendingPermissions.remove(requestCode);
        OnPermissionListener listener = pendingListeners.remove(requestCode);
        if (permissions == null || listener == null) {
            return;
        }
        if (getMissing(permissions).isEmpty()) {
            listener.onGranted();
        } else {
            listener.onDenied();
        }
    }

    /**
     * checkPermission (unlike checkSelfPermission) exists before Android 6, where all are granted.
     */
    private List<String> getMissing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public interface OnPermissionListener {
        void onGranted();

        void onDenied();
    }
}
