/*
 * Shared base for the app's activities: it connects each screen to language changes, Wi-Fi camera
 * connection events and the socket client, and offers loading dialog, system bar, keyboard and
 * permission helpers. onCreate registers the language listener, onStart registers with
 * NetworkStateReceiver and SocketClient, and onDestroy removes all three. Many callbacks branch on
 * the concrete subclass with instanceof checks, so back presses, language changes, Wi-Fi events
 * and low-power warnings behave differently per screen. Device detachment is tracked in the shared
 * GlobalState.wifiDeviceConfig flag, which is set on a detach notice and cleared by the next
 * normal heartbeat or by a Wi-Fi loss.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.DeviceInfoManager;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.utils.PermissionManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.LoadingDialog;
import com.drasano.idepstech.wifi.socket.SocketClient;

import notchtools.geek.com.notchtools.NotchTools;

public class BaseActivity extends Activity implements OnLanguageChangedListener, NetworkStateReceiver.onWifiCameraConnectListener, SocketClient.OnSocketListener {
    /**
     * Created on the first showLoadingDialog call and reused afterwards, so repeated calls show
     * the same dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Time in milliseconds of the last back press that showed the exit warning; it starts at 0, so
     * the first press always warns.
     */
    private long exitTime;
    /**
     * Set in onCreate, or lazily in getPermissionManager; activity and permission results are
     * forwarded to it.
     */
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first so the result forwarders below have a target; they skip forwarding while
        // it is null.
        permissionManager = new PermissionManager(this);
        MultiLanguageUtil.onActivityCreate(this);
        // Paired with removeListener in onDestroy; onLanguageChanged then reacts according to the
        // subclass.
        MultiLanguageUtil.addLanguageChangedListener(this);
        DDLog.e(getClass().getSimpleName() + " onCreate");
    }

    public void setFullscreen() {
        setBarState(true, false);
    }

    public void setStateBarShow(boolean show) {
        setBarState(false, show);
    }

    /**
     * isHideBar true hides both the status and navigation bars and ignores showStatusBar;
     * otherwise showStatusBar chooses between showing the bars and hiding only the status bar,
     * with the navigation bar tinted gray.
     */
    private void setBarState(boolean isHideBar, boolean showStatusBar) {
        //适配刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //>=android8.0
            try {
                // Any failure of the notch adjustment is swallowed so the bar setup below still
                // runs.
                NotchTools.getFullScreenTools().fullScreenUseStatus(this);
            } catch (Exception ignored) {
            }
        }
        if (isHideBar) {
            ImmersionBar.with(this)
                    .hideBar(BarHide.FLAG_HIDE_BAR).init();
        } else {
            BarHide hideStatusBarFlag = showStatusBar ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR;
            ImmersionBar.with(this)
                    .hideBar(hideStatusBarFlag)
                    .navigationBarColor(R.color.color_nav_gray)
                    .init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added on each start; both registrations are undone in onDestroy.
        NetworkStateReceiver.getInstance().addWifiCameraConnectListener(this);
        // Returning to MainActivity drops the current socket connection before the callback is
        // added; device screens open it again in onWifiConnectStateChanged when Wi-Fi is reported
        // connected.
        if (this instanceof MainActivity) {
            SocketClient.getInstance().shutdown();
        }
        SocketClient.getInstance().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DDLog.e(getClass().getSimpleName() + " OnResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DDLog.e(getClass().getSimpleName() + " onPause");
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and unregisters every listener added in onCreate and onStart, all
        // before super.onDestroy.
        dismissLoadingDialog();
        NetworkStateReceiver.getInstance().removeCallback(this);
        SocketClient.getInstance().removeCallback(this);
        MultiLanguageUtil.removeListener(this);
        DDLog.e(getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLanguageChanged() {
        // SplashActivity ignores language changes, MainActivity finishes, and every other subclass
        // is recreated so its resources reload in the new language.
        if (!(this instanceof SplashActivity)) {
            if (this instanceof MainActivity) {
                finish();
            } else {
                recreate();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN triggers the hook and the keyboard check; the event is always passed on
        // to super, so normal dispatch is unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Focus is read before viewBeClicked runs, so a subclass that moves focus in the hook
            // does not change which field the keyboard check tests.
            View v = getCurrentFocus();
            viewBeClicked(ev.getX(), ev.getY());
            hideKeyboard(ev, v, this);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Empty hook for subclasses, called on every touch down with window-relative coordinates that
     * match the space isClickedOutSide uses.
     */
    public void viewBeClicked(float x, float y) {
    }

    /**
     * Returns true when the point lies outside v's bounds in window coordinates; edges count as
     * outside because the comparisons are strict. Example: v at left 100, top 200, 50 wide and 40
     * tall gives right 150 and bottom 240; (120, 220) is inside, (100, 220) is outside.
     */
    protected boolean isClickedOutSide(View v, float x, float y) {
        int[] location = {0, 0};
        v.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int bottom = top + v.getHeight();
        int right = left + v.getWidth();
        return !(x > left && x < right && y > top && y < bottom);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch of SplashActivity carrying the boolean extra exit set to true closes it;
        // other activities and intents only get the super call.
        if ((this instanceof SplashActivity) && intent != null && intent.getBooleanExtra("exit", false)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // These four screens use double-back-to-exit; any other activity gets the default back
        // behaviour.
        if (this instanceof MainActivity || this instanceof CameraActivity ||
                this instanceof LoginActivity || this instanceof RegisterActivity) {
            // Press back twice within two seconds to exit the app
            if (System.currentTimeMillis() - exitTime > 2000) {
                MyToast.showWarn(this, getResources().getString(R.string.txt_press_again_to_exit_app));
                exitTime = System.currentTimeMillis();
            } else {
                // Example: with exitTime t, a press at t+1500 gives 1500, which is not over 2000,
                // and exits; a press at t+2500 warns again and restarts the window.
                ActivityController.getInstance().exitApp();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the soft keyboard when a touch lands outside the focused EditText, comparing raw
     * screen coordinates with the field's on-screen bounds; edge points count as inside here,
     * unlike isClickedOutSide. A null or non-EditText focus does nothing, and any exception is
     * printed rather than thrown.
     */
    public static void hideKeyboard(MotionEvent ev, View v, Activity act) {
        try {
            if (v != null && v instanceof EditText) {
                int[] location = {0, 0};
                v.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int right = left + v.getWidth();
                int bottom = top + v.getHeight();
                if (ev.getRawX() < left || ev.getRawX() > right || ev.getRawY() < top || ev.getRawY() > bottom) {
                    IBinder token = v.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiConnectStateChanged(boolean isConnected) {
        // Only these device-facing screens open the socket when Wi-Fi connects; every other screen
        // does nothing on connect.
        if ((this instanceof CameraActivity || this instanceof MediaGalleryActivity || this instanceof SettingActivity
                || this instanceof HelpActivity || this instanceof ListActivity || this instanceof VideoPlayerActivity
                || this instanceof PhotoViewerLandscapeActivity) && isConnected) {
            SocketClient.getInstance().connect();
        }
        // Losing Wi-Fi shuts the socket down on every screen and clears the detached flag in the
        // shared config.
        if (!isConnected) {
            SocketClient.getInstance().shutdown();
            if (GlobalState.wifiDeviceConfig != null) {
                GlobalState.wifiDeviceConfig.isDeviceDetached = false;
            }
        }

    }

    @Override
    public void onConnectError() {
        // Posted to the UI thread so the toast is shown there whichever thread the socket reports
        // from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.showWarn(BaseActivity.this, getResources().getString(R.string.txt_cant_get_device_info));
            }
        });
    }

    @Override
    public void onNotifyScaleToBig() {

    }

    @Override
    public void onNotifyScaleToSmall() {

    }

    @Override
    public void onNotifyChangeResolution() {
        // Re-fetches device info only when a device config exists.
        if (GlobalState.wifiDeviceConfig != null) {
            DeviceInfoManager.getInstance().getDeviceInfo(null);
        }
    }

    @Override
    public void onNotifyTakePhoto() {

    }

    @Override
    public void onNotifyRecord() {

    }

    @Override
    public void onNotifyNormalHeartbeat() {
        // Only the first normal heartbeat after a detach notice re-fetches device info; clearing
        // the flag first stops later heartbeats from fetching again.
        if (GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.isDeviceDetached) {
            GlobalState.wifiDeviceConfig.isDeviceDetached = false;
            DeviceInfoManager.getInstance().getDeviceInfo(null);
        }
    }

    @Override
    public void onNotifyCameraDetached() {
        if (GlobalState.wifiDeviceConfig != null) {
            // Sets the shared flag that onNotifyNormalHeartbeat checks; a Wi-Fi loss also clears
            // it.
            GlobalState.wifiDeviceConfig.isDeviceDetached = true;
        }
    }

    @Override
    public void onNotifyLowPowerHeartbeat() {

    }

    @Override
    public void onNotifyLowPowerWarring() {
        DDLog.w("onNotifyLowPowerWarring");

        // The warning dialog appears only on the same device-facing screens that open the socket
        // in onWifiConnectStateChanged.
        if (this instanceof CameraActivity || this instanceof MediaGalleryActivity || this instanceof SettingActivity
                || this instanceof HelpActivity || this instanceof ListActivity || this instanceof VideoPlayerActivity
                || this instanceof PhotoViewerLandscapeActivity) {
            DDLog.w("onNotifyLowPowerWarring111");
            new CommonDialog(this, null, getResources().getString(R.string.txt_low_power_warring)).show();
        }
    }

    public PermissionManager getPermissionManager() {
        // Creates the manager if it is asked for before onCreate has set it.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super; skipped while the manager is null.
        if (permissionManager != null) {
            permissionManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionManager != null) {
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
