/*
 * Connects one USB video camera to the app's preview pipeline. The receiver and onActivityStart
 * call connect, which opens the first video device found, publishes its sizes and starts the
 * preview; detach or destroy leads to disconnect. The lifecycle flags isPause, isDestroy and
 * isPreviewRunning gate startPreview and the frame callback, which copies each frame's planes and
 * hands them to PreviewManager. Recording, photos and rotation are forwarded to PreviewManager,
 * and the photo, recording and rotation calls do nothing until a frame has arrived.
 */
package com.drasano.idepstech.usb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.UsbDeviceConfig;
import com.ipotensic.baselib.listeners.OnPreviewCloseListener;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Drives a USB video-class camera: opens an attached one when the activity starts or on an attach
 * broadcast, fills GlobalState.usbDeviceConfig (before onConnect; cleared before onDisconnect),
 * and while resumed passes every frame at usbDeviceConfig's current size to PreviewManager.
 */
public class UsbCameraController implements ICameraController {

    private final Activity activity;
    private final IUsbCameraStateListener listener;
    private final UsbManager usbManager;

    private UVCCamera camera;
    private UsbDevice device;
    private boolean receiverRegistered = false;
    /**
     * Starts true, so nothing previews until the first onActivityResume.
     */
    private volatile boolean isPause = true;
    /**
     * Once set, connect and startPreview do nothing for good.
     */
    private volatile boolean isDestroy = false;
    /**
     * Set while the camera is told to stream; frames are dropped while it is false.
     */
    private volatile boolean isPreviewRunning = false;
    /** A frame has arrived since the last startPreview. */
    private volatile boolean isPreviewing = false;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Attach always tries connect, which ignores it if a camera is open; detach acts only
            // when the device name matches the open one.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                connect(usbDevice);
            } else if (device != null && usbDevice != null && device.getDeviceName().equals(usbDevice.getDeviceName())) {
                disconnect(true);
            }
        }
    };

    private final IFrameCallback frameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame, int width, int height) {
            // Frames can still arrive after stopPreview or pause has cleared the flags.
            if (!isPreviewRunning || isPause) {
                return;
            }
            // I420 sizes: for 640x480, Y is 307,200 bytes and U and V 76,800 each; the chained
            // gets read the planes in that order.
            byte[] y = new byte[width * height];
            byte[] u = new byte[y.length / 4];
            byte[] v = new byte[y.length / 4];
            frame.get(y).get(u).get(v);
            // Fires once per startPreview, on the camera's callback thread.
            if (!isPreviewing) {
                isPreviewing = true;
                listener.onPreviewing();
            }
            PreviewManager.getInstance().onPreviewData(y, u, v, width, height);
        }
    };

    /** The texture view is not drawn on: CameraActivity shows USB frames in the GL view. */
    public UsbCameraController(Activity activity, UVCCameraTextureView textureView, IUsbCameraStateListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /** Follows attach and detach broadcasts and syncs with the devices attached now. */
    public void onActivityStart() {
        // The guard keeps repeated starts from registering the receiver twice.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            activity.registerReceiver(usbReceiver, filter);
            receiverRegistered = true;
        }
        // A detach while stopped is missed by the unregistered receiver, so it is caught here.
        if (device != null && !usbManager.getDeviceList().containsKey(device.getDeviceName())) {
            disconnect(true);
        }
        // connect returns early once a camera is open, so the first video device listed wins.
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            connect(candidate);
        }
    }

    /** The camera stays open, so Settings still sees its sizes. */
    public void onActivityStop() {
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver(usbReceiver);
        }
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
        // Passing false closes the camera without calling onDisconnect.
        onActivityStop();
        disconnect(false);
    }

    @Override
    public synchronized void startPreview() {
        // A second call while running does nothing, so resume and connect can both call it.
        if (camera == null || isPause || isDestroy || isPreviewRunning) {
            return;
        }
        // Read on each start, so a size picked in Settings while stopped takes effect here.
        Size size = GlobalState.usbDeviceConfig.getCurSize();
        camera.setPreviewSize(size.width, size.height);
        // Reset so the next first frame calls onPreviewing again.
        isPreviewing = false;
        isPreviewRunning = true;
        listener.onPreviewStart();
        PreviewManager.getInstance().onResume();
        // The callback is set before streaming starts, so the first frames are not lost.
        camera.setFrameCallback(frameCallback);
        camera.startPreview();
    }

    @Override
    public synchronized void stopPreview(@Nullable OnPreviewCloseListener listener) {
        // A running recording is ended before frames stop arriving.
        stopRecording();
        isPreviewRunning = false;
        if (camera != null) {
            camera.stopPreview();
        }
        isPreviewing = false;
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // Before the first frame this does nothing and the listener is never called.
        if (isPreviewing) {
            Size size = GlobalState.usbDeviceConfig.getCurSize();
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
            Size size = GlobalState.usbDeviceConfig.getCurSize();
            PreviewManager.getInstance().takePhoto(size.width, size.height, listener);
        }
    }

    /** Empty: Settings is opened with the preview stopped, so the next start uses the new size. */
    @Override
    public void switchResolution() {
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

    /** Opens a video device when none is open, with its first size current, then starts the preview. */
    private void connect(UsbDevice usbDevice) {
        if (camera != null || isDestroy || !UVCCamera.isVideoDevice(usbDevice)) {
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        // openDevice gives null when the device cannot be opened; then no state changes.
        if (connection == null) {
            return;
        }
        UVCCamera uvcCamera = new UVCCamera();
        uvcCamera.open(usbDevice, connection);
        List<Size> sizes = uvcCamera.getSupportedSizeList();
        // Under the same lock as startPreview and stopPreview, so they never see a camera without
        // its config.
        synchronized (this) {
            camera = uvcCamera;
            device = usbDevice;
            GlobalState.usbDeviceConfig = new UsbDeviceConfig(sizes, sizes.get(0));
        }
        // Called after usbDeviceConfig is filled, so the listener can read it.
        listener.onConnect();
        startPreview();
    }

    /** Closes the camera and clears usbDeviceConfig; then calls onDisconnect when notify is set. */
    private void disconnect(boolean notify) {
        if (camera == null) {
            return;
        }
        // Streaming and recording end before the camera is closed.
        stopPreview(null);
        synchronized (this) {
            camera.close();
            camera = null;
            device = null;
            GlobalState.usbDeviceConfig = null;
        }
        // Clears the preview view once the camera is gone.
        PreviewManager.getInstance().clearView();
        if (notify) {
            listener.onDisconnect();
        }
    }
}
