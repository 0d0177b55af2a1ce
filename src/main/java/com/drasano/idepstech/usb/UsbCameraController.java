package com.drasano.idepstech.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.UsbDeviceConfig;
import com.ipotensic.baselib.listeners.OnPreviewCloseListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Drives a USB video-class camera. It finds an attached camera through UsbManager when the
 * activity starts and follows attach and detach broadcasts while it is started. An open camera
 * fills GlobalState.usbDeviceConfig (before onConnect; it is cleared before onDisconnect). While
 * the activity is resumed the preview runs at usbDeviceConfig's current size and every frame goes
 * to PreviewManager as I420 planes; photos and recordings go through PreviewManager like the
 * Wi-Fi controller's.
 */
public class UsbCameraController implements ICameraController {

    private static final String ACTION_USB_PERMISSION = "com.drasano.idepstech.USB_PERMISSION";

    private final Activity activity;
    private final UVCCameraTextureView textureView;
    private final IUsbCameraStateListener listener;
    private final UsbManager usbManager;

    private UVCCamera camera;
    private UsbDevice device;
    private UsbDeviceConfig deviceConfig;
    private Surface previewSurface;
    private boolean receiverRegistered = false;
    private boolean permissionRequested = false;
    private volatile boolean isPause = true;
    private volatile boolean isDestroy = false;
    /** Frames are wanted: set by startPreview, cleared by stopPreview. */
    private volatile boolean isPreviewRunning = false;
    /** A frame has arrived since the last startPreview. */
    private volatile boolean isPreviewing = false;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                DDLog.i("usb attached: " + (usbDevice == null ? null : usbDevice.getDeviceName()));
                if (usbDevice != null && UVCCamera.isVideoDevice(usbDevice)) {
                    connect(usbDevice);
                } else if (usbDevice == null) {
                    syncWithAttachedDevices();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                DDLog.i("usb detached: " + (usbDevice == null ? null : usbDevice.getDeviceName()));
                if (usbDevice == null) {
                    syncWithAttachedDevices();
                } else if (device != null && device.getDeviceName().equals(usbDevice.getDeviceName())) {
                    disconnect(true);
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                permissionRequested = false;
                if (usbDevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(usbDevice);
                } else {
                    DDLog.w("usb permission denied");
                }
            }
        }
    };

    private final IFrameCallback frameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame, int width, int height) {
            if (!isPreviewRunning || isPause) {
                return;
            }
            int ySize = width * height;
            int cSize = (width / 2) * (height / 2);
            byte[] y = new byte[ySize];
            byte[] u = new byte[cSize];
            byte[] v = new byte[cSize];
            frame.get(y).get(u).get(v);
            if (!isPreviewing) {
                isPreviewing = true;
                DDLog.w("usb preview: first frame " + width + "x" + height);
                if (listener != null) {
                    listener.onPreviewing();
                }
            }
            PreviewManager.getInstance().onPreviewData(y, u, v, width, height);
        }
    };

    public UsbCameraController(Activity activity, UVCCameraTextureView textureView, IUsbCameraStateListener listener) {
        this.activity = activity;
        this.textureView = textureView;
        this.listener = listener;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /** Registers for USB broadcasts and syncs with the devices attached now. */
    public void onActivityStart() {
        if (isDestroy) {
            return;
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(usbReceiver, filter);
            }
            receiverRegistered = true;
        }
        syncWithAttachedDevices();
    }

    /**
     * Stops following broadcasts. The camera stays open (so Settings still sees its sizes); the
     * next start checks whether it is still attached.
     */
    public void onActivityStop() {
        unregisterReceiver();
    }

    @Override
    public void onActivityResume() {
        isPause = false;
        startPreview();
    }

    @Override
    public void onActivityPause() {
        isPause = true;
        stopPreview(null);
    }

    @Override
    public void onActivityDestroy() {
        isDestroy = true;
        stopPreview(null);
        unregisterReceiver();
        // The activity is going away: the camera is closed without calling the listener.
        disconnect(false);
    }

    /**
     * Starts the frames at usbDeviceConfig's current size, when a camera is open and the
     * activity is resumed; calls onPreviewStart, and onPreviewing on the first frame.
     */
    @Override
    public synchronized void startPreview() {
        if (camera == null || isPause || isDestroy || isPreviewRunning) {
            return;
        }
        Size size = currentSize();
        try {
            camera.setPreviewSize(size.width, size.height);
        } catch (IllegalArgumentException e) {
            DDLog.e("usb size not supported: " + size);
            size = camera.getSupportedSizeList().get(0);
            camera.setPreviewSize(size.width, size.height);
            deviceConfig.setCurSize(size);
        }
        isPreviewing = false;
        isPreviewRunning = true;
        if (listener != null) {
            listener.onPreviewStart();
        }
        PreviewManager.getInstance().onResume();
        attachPreviewSurface();
        camera.setFrameCallback(frameCallback);
        camera.startPreview();
        DDLog.i("usb preview started at " + size);
    }

    @Override
    public synchronized void stopPreview(@Nullable OnPreviewCloseListener listener) {
        stopRecording();
        isPreviewRunning = false;
        if (camera != null) {
            camera.stopPreview();
            camera.setFrameCallback(null);
            camera.setPreviewDisplay(null);
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        isPreviewing = false;
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        if (isPreviewing) {
            applyCurrentSize();
            Size size = currentSize();
            PreviewManager.getInstance().startRecord(0, size.width, size.height, listener);
        }
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        if (isPreviewing) {
            applyCurrentSize();
            Size size = currentSize();
            PreviewManager.getInstance().takePhoto(size.width, size.height, listener);
        }
    }

    /** Restarts a running preview when usbDeviceConfig's current size has changed. */
    @Override
    public void switchResolution() {
        applyCurrentSize();
    }

    @Override
    public void rotateVideo() {
        if (isPreviewing) {
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    /** Empty: PreviewManager.stopRecord already saves the video. */
    @Override
    public void saveVideoToGallery() {
    }

    /** The USB camera has no audio. */
    @Override
    public void switchAudio(boolean isOn) {
    }

    /**
     * Closes a camera that is no longer attached and opens an attached video device when none is
     * open.
     */
    private void syncWithAttachedDevices() {
        Map<String, UsbDevice> devices = usbManager == null ? null : usbManager.getDeviceList();
        if (device != null && (devices == null || !devices.containsKey(device.getDeviceName()))) {
            disconnect(true);
        }
        if (device == null && devices != null) {
            for (UsbDevice candidate : devices.values()) {
                if (UVCCamera.isVideoDevice(candidate)) {
                    connect(candidate);
                    break;
                }
            }
        }
    }

    /**
     * Opens the device (asking for permission first when needed), fills usbDeviceConfig with its
     * sizes and the first one as current, calls onConnect, then starts the preview when resumed.
     */
    private void connect(UsbDevice usbDevice) {
        if (camera != null || isDestroy || usbManager == null) {
            return;
        }
        if (!usbManager.hasPermission(usbDevice)) {
            requestPermission(usbDevice);
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            DDLog.e("usb open failed: " + usbDevice.getDeviceName());
            return;
        }
        UVCCamera uvcCamera = new UVCCamera();
        List<Size> sizes;
        try {
            uvcCamera.open(usbDevice, connection);
            sizes = uvcCamera.getSupportedSizeList();
        } catch (RuntimeException e) {
            DDLog.e("usb camera open failed: " + e.getMessage());
            connection.close();
            return;
        }
        if (sizes.isEmpty()) {
            uvcCamera.close();
            return;
        }
        synchronized (this) {
            camera = uvcCamera;
            device = usbDevice;
            deviceConfig = new UsbDeviceConfig(sizes, sizes.get(0));
            GlobalState.usbDeviceConfig = deviceConfig;
        }
        DDLog.i("usb camera connected: " + usbDevice.getDeviceName() + " " + sizes);
        if (listener != null) {
            listener.onConnect();
        }
        startPreview();
    }

    /**
     * Stops and closes the camera and clears usbDeviceConfig; calls onDisconnect afterwards when
     * notify is true.
     */
    private void disconnect(boolean notify) {
        if (camera == null) {
            return;
        }
        stopPreview(null);
        synchronized (this) {
            camera.close();
            camera = null;
            device = null;
            if (GlobalState.usbDeviceConfig == deviceConfig) {
                GlobalState.usbDeviceConfig = null;
            }
            deviceConfig = null;
        }
        PreviewManager.getInstance().clearView();
        DDLog.i("usb camera disconnected");
        if (notify && listener != null) {
            listener.onDisconnect();
        }
    }

    private void requestPermission(UsbDevice usbDevice) {
        if (permissionRequested) {
            return;
        }
        try {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(activity, 0, intent, flags));
            permissionRequested = true;
        } catch (RuntimeException e) {
            DDLog.e("usb permission request failed: " + e.getMessage());
        }
    }

    /** usbDeviceConfig's current size, or the camera's first size. */
    private Size currentSize() {
        UsbDeviceConfig config = deviceConfig;
        if (config != null && config.getCurSize() != null) {
            return config.getCurSize();
        }
        UVCCamera uvcCamera = camera;
        return uvcCamera != null ? uvcCamera.getPreviewSize() : new Size(0, 0);
    }

    /** Restarts a running preview whose size is not usbDeviceConfig's current size. */
    private synchronized void applyCurrentSize() {
        if (camera != null && isPreviewRunning && !currentSize().equals(camera.getPreviewSize())) {
            stopPreview(null);
            startPreview();
        }
    }

    /** Lets the stand-in camera draw on the texture view when its surface exists. */
    private void attachPreviewSurface() {
        SurfaceTexture texture = textureView == null ? null : textureView.getSurfaceTexture();
        if (texture != null) {
            previewSurface = new Surface(texture);
            camera.setPreviewDisplay(previewSurface);
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                activity.unregisterReceiver(usbReceiver);
            } catch (IllegalArgumentException ignored) {
                // already unregistered
            }
        }
    }
}
