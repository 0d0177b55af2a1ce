/*
 * Stand-in for the UVC camera library's UVCCamera (com.serenegiant.usb), written from the
 * project's calls. With no USB video driver here, an open camera makes its own frames (a moving
 * pattern of the chosen size) on its own thread at about 15 fps and gives them as I420.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    private UsbDeviceConnection connection;
    private Size previewSize;
    private volatile IFrameCallback frameCallback;
    private volatile Thread frameThread;

    /** True when the device, or one of its interfaces, is of the video class (14). */
    public static boolean isVideoDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO;
    }

    /** Takes the connection from UsbManager.openDevice; close() closes it. */
    public void open(UsbDevice device, UsbDeviceConnection connection) {
        this.connection = connection;
    }

    /** Largest first. */
    public List<Size> getSupportedSizeList() {
        return Arrays.asList(new Size(1280, 720), new Size(640, 480));
    }

    /** Applies to the next startPreview. */
    public void setPreviewSize(int width, int height) {
        previewSize = new Size(width, height);
    }

    public void setFrameCallback(IFrameCallback callback) {
        frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (frameThread == null) {
            final Size size = previewSize;
            frameThread = new Thread(() -> produceFrames(size.width, size.height), "UVCCamera-frames");
            frameThread.start();
        }
    }

    /** Stops the frame thread and waits for it to end. */
    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = frameThread;
            frameThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void close() {
        stopPreview();
        connection.close();
    }

    /** Frame n: diagonal luma stripes moving 4 pixels a frame, chroma changing over time. */
    private void produceFrames(int width, int height) {
        int ySize = width * height;
        byte[] data = new byte[ySize * 3 / 2];
        for (int n = 0; frameThread == Thread.currentThread(); n++) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    data[row * width + col] = (byte) (16 + (((col + row - n * 4) >> 3) & 15) * 14);
                }
            }
            Arrays.fill(data, ySize, data.length, (byte) (64 + (n * 2 & 127)));
            IFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onFrame(ByteBuffer.wrap(data), width, height);
            }
            try {
                Thread.sleep(1000 / 15);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
