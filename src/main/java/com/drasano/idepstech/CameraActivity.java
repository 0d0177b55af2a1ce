/*
 * Shows a live camera preview from either a USB camera or a Wi-Fi camera, and drives photo,
 * recording, exposure and zoom from on-screen buttons and from device notifications.
 * ControllerManager holds both controllers and exposes whichever one is active, choosing from
 * GlobalState with USB taking priority over Wi-Fi. Callbacks from the controllers and the recorder
 * are turned into message codes and handled by mainHandler, which does the UI work. checkConnect
 * shows a no-connection dialog whenever neither device is present. Activity lifecycle calls are
 * forwarded to the controllers, and the DeviceInfoManager callback registration is what delivers
 * the onNotify and onGetInfo events.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.DeviceInfoManager;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.WifiDeviceConfig;
import com.ipotensic.baselib.listeners.OnPreviewCloseListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnResponseListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.listeners.OnWifiResponseListener;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.drasano.idepstech.usb.UsbCameraController;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.NoConnectDialog;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.widget.UVCCameraTextureView;

public class CameraActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener {
    /**
     * Codes carried in msg.what to mainHandler; each listener below sends one of them, and the
     * switch in initView decides what each one does on screen.
     */
    private final int USB_PREVIEWING = 1;
    private final int WIFI_PREVIEWING = 2;
    private final int RECORD_START = 3;
    private final int RECORDING = 4;
    private final int RECORD_STOP = 5;
    private final int RECORD_ERROR = 6;
    private final int USB_PREVIEW_START = 7;
    private final int USB_PREVIEW_STOP = 8;
    private final int WIFI_PREVIEW_START = 9;
    private final int WIFI_PREVIEW_STOP = 10;
    private final int RECREATE_ACTIVITY = 11;

    //曝光
    private ImageButton btnExposureAdd, btnExposureReduce, btnExposureRestore;
    //对焦
    private ImageButton btnFocus;
    protected ImageButton btnGallery, btnRotate, btnSetting, btnReturn;
    private ImageButton btnTakePic;
    protected ImageView imgLowPower;
    private ImageView loadingView, imgBenchLine;
    private TextView tvFwVersion;
    private LinearLayout layoutCtrl, layoutBottom;
    protected TextView tvRecordTime;
    private ImageButton btnRecord;
    private NoConnectDialog noConnectDialog;
    /**
     * Blocks a second capture while one is running; takePhoto sets it, and the photo callbacks
     * clear it on the UI thread.
     */
    private boolean isTakePhoto = false;
    /**
     * Tracks whether onShowViewTap last slid the controls in or out, so onGetInfo does not show
     * the bottom bar while the controls are hidden.
     */
    private boolean isButtonsShow = true;
    private Handler mainHandler;
    /**
     * Built in onCreate after initView, because its constructor looks up the preview views and
     * hands over listeners that post to mainHandler.
     */
    private ControllerManager controller;//控制器

    /**
     * Recorder callbacks only post messages, so the timer text and buttons are updated by
     * mainHandler. The elapsed seconds travel in arg1.
     */
    private OnRecordingStateListener recordingStateListener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
            mainHandler.sendEmptyMessage(RECORD_START);
        }

        @Override
        public void OnRecordProgress(int second) {
            Message message = new Message();
            message.what = RECORDING;
            message.arg1 = second;
            mainHandler.sendMessage(message);
        }

        @Override
        public void OnRecordEnd() {
            mainHandler.sendEmptyMessage(RECORD_STOP);
        }

        @Override
        public void onError(String errorMsg) {
            Message message = new Message();
            message.what = RECORD_ERROR;
            // The exact text "not support" is swapped for a localized message; any other error
            // text is shown unchanged after the failure prefix.
            message.obj = errorMsg.equals("not support") ? getResources().getString(R.string.txt_your_phone_not_support) : errorMsg;
            mainHandler.sendMessage(message);
        }

        @Override
        public void onRecordResolutionChanged() {
            // Shown directly for 4000 ms instead of going through mainHandler.
            MyToast.showWarnWithTime(CameraActivity.this, getString(R.string.txt_resolution_not_support), 4000);
        }
    };

    /**
     * Maps the Wi-Fi preview lifecycle onto the WIFI_* message codes.
     */
    private WifiCameraController.OnWifiCameraEventListener wifiCameraStateListener = new WifiCameraController.OnWifiCameraEventListener() {
        @Override
        public void onPreviewStart() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_START);
        }

        @Override
        public void onPreviewing() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEWING);
        }

        @Override
        public void onPreviewStop() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_STOP);
        }
    };

    /**
     * On a USB attach or detach the active controller is chosen again, and a detach also re-checks
     * whether the no-connection dialog should appear.
     */
    private IUsbCameraStateListener usbCameraStateListener = new IUsbCameraStateListener() {
        @Override
        public void onConnect() {
            if (controller != null) {
                controller.switchController();
            }
        }

        @Override
        public void onPreviewing() {
            mainHandler.sendEmptyMessage(USB_PREVIEWING);
        }

        @Override
        public void onPreviewStart() {
            mainHandler.sendEmptyMessage(USB_PREVIEW_START);
        }

        @Override
        public void onDisconnect() {
            if (controller != null) {
                controller.switchController();
            }
            checkConnect();
        }
    };


    /**
     * The order matters. The layout must exist before initView looks up views, and mainHandler
     * must exist before ControllerManager hands out listeners that post to it. Registering with
     * DeviceInfoManager is what delivers the onNotify and onGetInfo events, and the final
     * checkConnect shows the dialog if nothing is attached at launch.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_camera);
        // Keeps the display awake while the preview runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        controller = new ControllerManager();
        configScreenSize();

        DeviceInfoManager.getInstance().addCallback(this);

        checkConnect();

    }


    private void initView() {
        layoutBottom = findViewById(R.id.layout_bottom);
        layoutCtrl = findViewById(R.id.layout_ctrl);
        btnExposureAdd = findViewById(R.id.btn_exposure_add);
        btnExposureReduce = findViewById(R.id.btn_exposure_reduce);
        btnExposureRestore = findViewById(R.id.btn_exposure_restore);
        btnFocus = findViewById(R.id.btn_focus);
        imgBenchLine = findViewById(R.id.img_bench_line);
        tvFwVersion = findViewById(R.id.tv_fw_version);

        btnExposureAdd.setOnClickListener(this);
        btnExposureReduce.setOnClickListener(this);
        btnExposureRestore.setOnClickListener(this);
        btnFocus.setOnClickListener(this);

        loadingView = findViewById(R.id.img_loading);
        btnGallery = findViewById(R.id.btn_media_gallery);
        btnSetting = findViewById(R.id.btn_setting);
        btnRotate = findViewById(R.id.btn_rotate);
        btnTakePic = findViewById(R.id.btn_take_picture);
        imgLowPower = findViewById(R.id.img_low_power);

        btnGallery.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnRotate.setOnClickListener(this);
        btnTakePic.setOnClickListener(this);

        tvRecordTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(this);
        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);

        // Created during onCreate, so it is bound to the main thread's looper. Messages that
        // arrive after finish() are dropped. Returning false has no effect here, because the
        // Handler has no other handler to fall back to.
        mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (!isFinishing()) {
                    switch (msg.what) {
                        case RECREATE_ACTIVITY:
                            break;
                        case USB_PREVIEWING:
                        case WIFI_PREVIEWING:
                            hideLoadingView();
                            break;
                        // When a preview start is reported, the spinner stays up until the
                        // matching PREVIEWING code hides it, and the dialog state is re-checked
                        // around it.
                        case USB_PREVIEW_START:
                        case WIFI_PREVIEW_START:
                            checkConnect();
                            showLoadingView();
                            checkConnect();
                            break;
                        case WIFI_PREVIEW_STOP:
                            checkConnect();
                            break;
                        case RECORD_START:
                            DDLog.w("录制开始");
                            tvRecordTime.setVisibility(View.VISIBLE);
                            break;
                        case RECORDING:
                            // Shows the seconds from OnRecordProgress, formatted by
                            // FormatUtil.getFormatTime.
                            tvRecordTime.setText(FormatUtil.getFormatTime(msg.arg1));
                            break;
                        // Finishing a recording saves the file to the gallery, resets the timer to
                        // its zero text and gives back the buttons that setRecordingUI(true)
                        // disabled.
                        case RECORD_STOP:
                            DDLog.i(" 录制结束 ");
                            if (controller.get() != null) {
                                controller.get().saveVideoToGallery();
                            }
                            tvRecordTime.setVisibility(View.INVISIBLE);
                            tvRecordTime.setText("00:00:00");
                            btnRecord.setImageResource(R.mipmap.img_btn_record);
                            setRecordingUI(false);
                            break;
                        case RECORD_ERROR:
                            // The controller is told first, then the failure toast appends the
                            // text carried in msg.obj.
                            if (controller.get() != null) {
                                controller.get().onRecordError();
                            }
                            MyToast.showFail(CameraActivity.this, getResources().getString(R.string.txt_record_video_failed) + msg.obj);
                            setRecordingUI(false);
                            btnRecord.setImageResource(R.mipmap.img_btn_record);
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Stops recording and preview with empty callbacks, then finishes without waiting for the
     * preview to close.
     */
    @Override
    public void onBackPressed() {
        DDLog.i("onBackPressed");
        if (controller.get() != null) {
            controller.get().stopRecording();
            controller.get().stopPreview(new OnPreviewCloseListener() {
                @Override
                public void onClosed() {

                }

                @Override
                public void onError(String s) {

                }
            });
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exposure_add:
                // The three exposure buttons send a command to the device and ignore the Boolean
                // result.
                DeviceInfoManager.getInstance().addExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {

                    }
                });
                break;
            case R.id.btn_exposure_reduce:
                DeviceInfoManager.getInstance().reduceExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {

                    }
                });
                break;
            case R.id.btn_exposure_restore:
                DeviceInfoManager.getInstance().restoreExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {

                    }
                });
                break;
            case R.id.btn_focus:
                // The focus button only toggles the guide-line overlay.
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_media_gallery:
                startActivity(new Intent(this, MediaGalleryActivity.class));
                break;
            case R.id.btn_rotate:
                if (controller.get() != null) {
                    controller.get().rotateVideo();
                }
                break;
            // Recording and preview are stopped before the settings screen opens. When this screen
            // comes back, onResume forwards the resume to both controllers.
            case R.id.btn_setting:
                if (controller.get() != null) {
                    controller.get().stopRecording();
                    controller.get().stopPreview(null);
                }
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.btn_take_picture:
                takePhoto();
                break;
            // Works only while a preview is running. Starting a recording switches the icon and
            // locks the buttons at once. Stopping is allowed only when getRecordTime() is above 2:
            // at 2 the user gets a warning, and at 3 recording stops. The buttons unlock later, in
            // the RECORD_STOP handler.
            case R.id.btn_record:
                if (controller.get() != null && controller.get().isPreviewing()) {
                    if (!controller.get().isRecord()) {
                        controller.get().startRecording(recordingStateListener);
                        btnRecord.setImageResource(R.mipmap.img_btn_recording);
                        setRecordingUI(true);
                    } else {
                        int recordTime = controller.get().getRecordTime();
                        if (recordTime > 2) {
                            controller.get().stopRecording();
                            btnRecord.setImageResource(R.mipmap.img_btn_record);
                        } else {
                            MyToast.showWarn(this, getResources().getString(R.string.txt_record_too_less));
                        }
                    }
                }
                break;
            case R.id.btn_return:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The capture runs only when no capture is pending and the active controller is previewing.
     * onStart dims the shutter to 0.4 alpha. Both the success and the error callbacks restore full
     * alpha and clear isTakePhoto on the UI thread, so the next tap works again.
     */
    private void takePhoto() {
        if (!isTakePhoto && controller.get() != null && controller.get().isPreviewing()) {
            isTakePhoto = true;
            OnTakePhotoStateListener listener = new OnTakePhotoStateListener() {
                @Override
                public void onStart() {
                    btnTakePic.setAlpha(0.4f);
                }

                @Override
                public void onTakePhoto(boolean isSuccess) {
                    DDLog.i("拍照成功");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isTakePhoto = false;
                            btnTakePic.setAlpha(1f);
                        }
                    });
                }

                @Override
                public void onError(String s) {
                    DDLog.e("拍照失败:" + s);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isTakePhoto = false;
                            btnTakePic.setAlpha(1f);
                        }
                    });

                }
            };
            if (controller.get() != null) {
                controller.get().takePicture(listener);
            }
        }
    }

    @Override
    public void onWifiConnectStateChanged(boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnect) {
                    if (controller != null) {
                        controller.switchController();
                        controller.get().startPreview();
                    }
                } else {
                    // A Wi-Fi recording is stopped here before switching, because switchController
                    // clears the controller without stopping it when no device remains.
                    if (controller != null && controller.get() instanceof WifiCameraController) {
                        controller.get().stopRecording();
                    }
                    if (controller != null) {
                        controller.switchController();
                    }
                    dismissLowPowerImg();
                }
                checkConnect();
            }
        });
    }

    /**
     * Toggles the controls based on the current visibility of layoutCtrl: the side panel slides
     * right, and the return button hides or shows with it. The bottom bar is animated only when
     * GlobalState.isWMS010() holds.
     */
    private void onShowViewTap() {
        if (layoutCtrl.getVisibility() == View.VISIBLE) {
            isButtonsShow = false;
            AnimationUtil.transOutRight(layoutCtrl);
            btnReturn.setVisibility(View.GONE);
            if (GlobalState.isWMS010()) {
                AnimationUtil.transOutBottom(layoutBottom);
            }
        } else {
            isButtonsShow = true;
            AnimationUtil.transInRight(layoutCtrl);
            btnReturn.setVisibility(View.VISIBLE);
            if (GlobalState.isWMS010()) {
                AnimationUtil.transInBottom(layoutBottom);
            }
        }
    }

    /**
     * Safe to call repeatedly: visibility is set only when needed, and the spinner is raised above
     * the preview before it starts rotating.
     */
    private void showLoadingView() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
            loadingView.bringToFront();
            AnimationUtil.selfRotate(loadingView);
        }
    }

    /**
     * Clearing the animation stops the rotation started in showLoadingView.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
            loadingView.clearAnimation();
        }
    }

    /**
     * 检查是否有连接
     */
    synchronized private void checkConnect() {
        // The method-level lock only guards posting the runnable; the inner block on the same
        // monitor serializes the dialog checks on the UI thread. The dialog is created lazily on
        // first use. When neither a Wi-Fi device is connected nor a USB device is attached, the
        // dialog is shown and the spinner is hidden; otherwise any visible dialog is dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraActivity.this) {
                    if (isFinishing()) {
                        return;
                    }
                    if (noConnectDialog == null) {
                        noConnectDialog = new NoConnectDialog(CameraActivity.this);
                    }
                    if (!GlobalState.isWifiDeviceConnected && !GlobalState.isUsbDeviceAttached()) {
                        if (!noConnectDialog.isShowing()) {
                            noConnectDialog.show();
                        }
                        hideLoadingView();
                    } else {
                        if (noConnectDialog.isShowing()) {
                            noConnectDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The firmware label appears only when MyApplication.isDebug returns true and a Wi-Fi
        // camera version is known; otherwise it stays hidden.
        if (GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.wifiCameraVersion != null && MyApplication.isDebug(this)) {
            tvFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText("固件版本:" + GlobalState.wifiDeviceConfig.wifiCameraVersion);
        } else {
            tvFwVersion.setVisibility(View.GONE);
        }
        if (controller != null) {
            controller.onResume();
        }
    }

    /**
     * The controllers are paused before super.onPause, and the low-power blink is stopped so it
     * does not run while the screen is away.
     */
    @Override
    protected void onPause() {
        if (controller != null) {
            controller.onPause();
        }
        dismissLowPowerImg();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }

    /**
     * Removes this activity from both callback sources and releases both controllers and the
     * PreviewManager. The dialog is dismissed and dropped so it does not outlive the window.
     */
    @Override
    protected void onDestroy() {
        NetworkStateReceiver.getInstance().removeCallback(this);
        if (controller != null) {
            controller.onDestroy();
        }
        if (noConnectDialog != null) {
            noConnectDialog.dismiss();
            noConnectDialog = null;
        }
        DeviceInfoManager.getInstance().removeCallback(this);
        super.onDestroy();
    }

    /**
     * While recording, return, gallery and settings are disabled and dimmed to 0.3 alpha; the
     * record and shutter buttons stay usable.
     */
    private void setRecordingUI(boolean isRecording) {
        btnReturn.setEnabled(!isRecording);
        btnGallery.setEnabled(!isRecording);
        btnSetting.setEnabled(!isRecording);
        btnReturn.setAlpha(isRecording ? 0.3f : 1.0f);
        btnGallery.setAlpha(isRecording ? 0.3f : 1.0f);
        btnSetting.setAlpha(!isRecording ? 1.0f : 0.3f);
    }

    /**
     * Stores landscape dimensions in GlobalState. In portrait the two values are swapped: for
     * example, a 1080x2340 portrait display stores screenWidth 2340 and screenHeight 1080, the
     * same values landscape reports.
     */
    public void configScreenSize() {
        int ori = getResources().getConfiguration().orientation;     //获取屏幕方向
        DisplayMetrics dm = getResources().getDisplayMetrics();

        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    /**
     * Owns both camera controllers and their preview views. cameraController points to whichever
     * one is active, or is null when no device is present.
     */
    private class ControllerManager {
        private JfGLSurfaceView wifiPreviewView;                          //ipc相机预览view
        private UVCCameraTextureView usbPreviewView;                          //usb相机预览view
        private ICameraController cameraController;                       //相机控制器
        private WifiCameraController wifiCameraController;                //ipc相机控制器
        private UsbCameraController usbCameraController;                  //usb相机控制器

        /**
         * The Wi-Fi preview renders through the GL view given to PreviewManager, and a single tap
         * on it toggles the controls through onShowViewTap.
         */
        private ControllerManager() {
            wifiPreviewView = findViewById(R.id.wifi_camera_view);
            wifiCameraController = new WifiCameraController(CameraActivity.this, wifiCameraStateListener);
            PreviewManager.getInstance().setGlSurfaceView(wifiPreviewView);
            PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
                @Override
                public void onSingleTouched() {
                    onShowViewTap();
                }
            });

            usbPreviewView = findViewById(R.id.usb_camera_view);
            usbCameraController = new UsbCameraController(CameraActivity.this, usbPreviewView, usbCameraStateListener);

        }

        /**
         * USB is checked before Wi-Fi, so with both present the USB controller wins. The switch
         * happens only when the active type changes, so repeated calls with the same device do
         * nothing. Before the switch, the old controller's preview and recording are stopped. With
         * USB active both views are visible; with Wi-Fi active the USB view is made invisible.
         */
        private void switchController() {
            if (GlobalState.isUsbDeviceAttached()) {
                if (cameraController == null || !(cameraController instanceof UsbCameraController)) {
                    if (cameraController != null) {
                        cameraController.stopPreview(null);
                        cameraController.stopRecording();
                    }
                    cameraController = usbCameraController;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DDLog.w("切换usb控制器可见");
                            usbPreviewView.setVisibility(View.VISIBLE);
                            wifiPreviewView.setVisibility(View.VISIBLE);
                        }
                    });

                }
            } else if (GlobalState.isWifiDeviceConnected) {
                if (cameraController == null || !(cameraController instanceof WifiCameraController)) {
                    if (cameraController != null) {
                        cameraController.stopPreview(null);
                        cameraController.stopRecording();
                    }
                    cameraController = wifiCameraController;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DDLog.w("切换wifi控制器可见");
                            usbPreviewView.setVisibility(View.INVISIBLE);
                            wifiPreviewView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else
                cameraController = null;
        }

        /**
         * May return null before any switch or after both devices are gone; every caller checks
         * for that.
         */
        public ICameraController get() {
            return cameraController;
        }

        public void onStart() {
            usbCameraController.onActivityStart();
        }

        public void onPause() {
            usbCameraController.onActivityPause();
            wifiCameraController.onActivityPause();
        }

        public void onResume() {
            usbCameraController.onActivityResume();
            wifiCameraController.onActivityResume();
        }

        public void onStop() {
            usbCameraController.onActivityStop();
        }

        /**
         * Null-safe, and reports false when no controller is active.
         */
        public boolean isPreviewing() {
            return cameraController != null && cameraController.isPreviewing();
        }

        /**
         * PreviewManager is released after both controllers.
         */
        public void onDestroy() {
            usbCameraController.onActivityDestroy();
            wifiCameraController.onActivityDestroy();
            PreviewManager.getInstance().onRelease();
        }
    }

    /**
     * A record request from the device toggles recording only on a Wi-Fi controller. Unlike the
     * record button, it has no minimum-length check and does not change the button icon; the timer
     * follows through recordingStateListener.
     */
    @Override
    public void onNotifyRecord() {
        super.onNotifyRecord();
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            if (controller.get().isRecord()) {
                controller.get().stopRecording();
            } else {
                controller.get().startRecording(recordingStateListener);
            }
        }
    }

    @Override
    public void onNotifyScaleToBig() {
        super.onNotifyScaleToBig();
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            ((WifiCameraController) controller.get()).scaleToBig(null);
        }
    }

    @Override
    public void onNotifyScaleToSmall() {
        super.onNotifyScaleToSmall();
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            ((WifiCameraController) controller.get()).scaleToSmall(null);
        }
    }

    @Override
    public void onNotifyTakePhoto() {
        super.onNotifyTakePhoto();
        if (controller.get() != null && controller.get() instanceof WifiCameraController) {
            takePhoto();
        }
    }

    @Override
    public void onNotifyChangeResolution() {
        super.onNotifyChangeResolution();
        if (controller != null) {
            if (controller.get() != null) {
                controller.get().stopRecording();
            }
        }
    }

    @Override
    public void onNotifyLowPowerHeartbeat() {
        super.onNotifyLowPowerHeartbeat();
        showLowPowerImg();
    }

    /**
     * When the Wi-Fi config marks the device as detached, a normal heartbeat restarts the preview.
     * The low-power indicator is cleared before super is called.
     */
    @Override
    public void onNotifyNormalHeartbeat() {
        if (GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.isDeviceDetached && controller.get() != null) {
            controller.get().startPreview();
        }
        dismissLowPowerImg();
        super.onNotifyNormalHeartbeat();
    }

    @Override
    public void onNotifyCameraDetached() {
        super.onNotifyCameraDetached();
        if (controller.get() != null) {
            controller.get().stopRecording();
            controller.get().stopPreview(null);
        }
    }

    /**
     * True while the low-power indicator is blinking; it keeps repeated heartbeats from restarting
     * the animation and keeps dismissals from running twice.
     */
    private boolean isAnimating = false;

    private void showLowPowerImg() {
        if (imgLowPower != null && !isAnimating) {
            isAnimating = true;
            imgLowPower.setVisibility(View.VISIBLE);
            AnimationUtil.alpha(imgLowPower);
        }
    }

    private void dismissLowPowerImg() {
        if (imgLowPower != null && isAnimating) {
            isAnimating = false;
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }

    @Override
    public void onGetInfo(WifiDeviceConfig config) {
        if (config != null) {
            if (GlobalState.isWMS010()) {
                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.VISIBLE);
                }
            } else {
                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.GONE);
                    imgBenchLine.setVisibility(View.GONE);
                }
            }
        }
    }

}
