/*
 * Stand-in for the UVC camera library's UVCCamera (com.serenegiant.usb): a small stand-in written
 * from the project's calls. There is no native USB video driver here: an opened camera makes its
 * own frames, a moving colour pattern of the chosen size, on its own thread at about 15 fps, and
 * gives them to the frame callback as I420 (and draws them on a preview Surface when one is set).
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A USB video-class camera. Use: {@link #open}, {@link #getSupportedSizeList},
 * {@link #setPreviewSize}, {@link #setFrameCallback}, {@link #startPreview}, {@link #stopPreview},
 * {@link #close}.
 */
public class UVCCamera {

    /** Frames per second the camera delivers. */
    public static final int FPS = 15;

    /** Sizes the stand-in camera offers, largest first. */
    private static final List<Size> SUPPORTED_SIZES = Collections.unmodifiableList(Arrays.asList(
            new Size(1280, 720), new Size(640, 480)));

    /** Widest picture drawn on a preview Surface; larger frames are subsampled for it. */
    private static final int MAX_DISPLAY_WIDTH = 320;

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private Size previewSize = SUPPORTED_SIZES.get(0);
    private volatile IFrameCallback frameCallback;
    private volatile Surface previewSurface;
    private Thread frameThread;
    private volatile boolean running;

    /**
     * True for a USB video-class device: its device class, or the class of one of its interfaces,
     * is {@link UsbConstants#USB_CLASS_VIDEO} (14).
     */
    public static boolean isVideoDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }
        try {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            // a device without readable configurations has no video interface for us
        }
        return false;
    }

    /**
     * Takes the device and its open connection (from UsbManager.openDevice). The connection is
     * closed by {@link #close()}.
     *
     * @throws IllegalArgumentException when the device is not a video-class device or the
     *                                  connection is null
     * @throws IllegalStateException    when this camera is already open
     */
    public synchronized void open(UsbDevice device, UsbDeviceConnection connection) {
        if (this.device != null) {
            throw new IllegalStateException("camera already open");
        }
        if (connection == null) {
            throw new IllegalArgumentException("no connection to " + (device == null ? null : device.getDeviceName()));
        }
        if (!isVideoDevice(device)) {
            throw new IllegalArgumentException("not a USB video device: " + (device == null ? null : device.getDeviceName()));
        }
        this.device = device;
        this.connection = connection;
    }

    public synchronized UsbDevice getDevice() {
        return device;
    }

    /** The sizes this camera can deliver (empty while closed). */
    public synchronized List<Size> getSupportedSizeList() {
        return device == null ? Collections.<Size>emptyList() : new ArrayList<>(SUPPORTED_SIZES);
    }

    /**
     * Chooses the frame size; applies to the next {@link #startPreview()}.
     *
     * @throws IllegalArgumentException when the size is not one of the supported sizes
     */
    public synchronized void setPreviewSize(int width, int height) {
        Size size = new Size(width, height);
        if (!SUPPORTED_SIZES.contains(size)) {
            throw new IllegalArgumentException("unsupported size " + size);
        }
        previewSize = size;
    }

    public synchronized Size getPreviewSize() {
        return previewSize;
    }

    /** The receiver of the preview frames, or null for none. */
    public void setFrameCallback(IFrameCallback callback) {
        this.frameCallback = callback;
    }

    /** A Surface the frames are also drawn on, or null for none. */
    public void setPreviewDisplay(Surface surface) {
        this.previewSurface = surface;
    }

    public boolean isPreviewing() {
        return running;
    }

    /**
     * Starts the frame thread at the current preview size. Does nothing while a preview runs.
     *
     * @throws IllegalStateException when the camera is not open
     */
    public synchronized void startPreview() {
        if (device == null) {
            throw new IllegalStateException("camera not open");
        }
        if (running) {
            return;
        }
        running = true;
        final Size size = previewSize;
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                produceFrames(size.width, size.height);
            }
        }, "UVCCamera-frames");
        frameThread.start();
    }

    /** Stops the frame thread; when called from another thread, waits for it to end. */
    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            running = false;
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

    /** Stops the preview and closes the USB connection. */
    public void close() {
        stopPreview();
        synchronized (this) {
            if (connection != null) {
                connection.close();
            }
            connection = null;
            device = null;
            frameCallback = null;
            previewSurface = null;
        }
    }

    private void produceFrames(int width, int height) {
        int ySize = width * height;
        int cw = width / 2;
        int ch = height / 2;
        byte[] data = new byte[ySize + 2 * cw * ch];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long interval = 1000L / FPS;
        long next = System.currentTimeMillis();
        int index = 0;
        while (running) {
            fillFrame(data, width, height, index++);
            IFrameCallback callback = frameCallback;
            if (callback != null) {
                buffer.clear();
                try {
                    callback.onFrame(buffer, width, height);
                } catch (RuntimeException e) {
                    // a failing receiver must not stop the camera
                }
            }
            drawOnSurface(data, width, height);
            next += interval;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.currentTimeMillis();
            }
        }
    }

    /**
     * Frame n: diagonal luma stripes moving right by 4 pixels per frame, a white block crossing
     * the picture, and chroma that changes across the picture and over time.
     */
    static void fillFrame(byte[] data, int width, int height, int n) {
        int shift = n * 4;
        int blockSize = Math.max(8, height / 6);
        int blockX = (n * 8) % Math.max(1, width - blockSize);
        int blockY = (height - blockSize) / 2;
        for (int row = 0; row < height; row++) {
            int base = row * width;
            boolean blockRow = row >= blockY && row < blockY + blockSize;
            for (int col = 0; col < width; col++) {
                int luma = 16 + (((col + row - shift) >> 3) & 15) * 14;
                if (blockRow && col >= blockX && col < blockX + blockSize) {
                    luma = 235;
                }
                data[base + col] = (byte) luma;
            }
        }
        int cw = width / 2;
        int ch = height / 2;
        int uOffset = width * height;
        int vOffset = uOffset + cw * ch;
        for (int row = 0; row < ch; row++) {
            int u = 64 + (row * 128 / Math.max(1, ch));
            for (int col = 0; col < cw; col++) {
                data[uOffset + row * cw + col] = (byte) u;
                data[vOffset + row * cw + col] = (byte) (64 + ((col * 128 / Math.max(1, cw) + n * 2) & 127));
            }
        }
    }

    private void drawOnSurface(byte[] data, int width, int height) {
        Surface surface = previewSurface;
        if (surface == null || !surface.isValid()) {
            return;
        }
        try {
            int step = Math.max(1, (width + MAX_DISPLAY_WIDTH - 1) / MAX_DISPLAY_WIDTH);
            int bw = width / step;
            int bh = height / step;
            int[] pixels = new int[bw * bh];
            int uOffset = width * height;
            int vOffset = uOffset + (width / 2) * (height / 2);
            for (int by = 0; by < bh; by++) {
                int row = by * step;
                for (int bx = 0; bx < bw; bx++) {
                    int col = bx * step;
                    int c = (row / 2) * (width / 2) + col / 2;
                    int y = (data[row * width + col] & 0xff) - 16;
                    int u = (data[uOffset + c] & 0xff) - 128;
                    int v = (data[vOffset + c] & 0xff) - 128;
                    int r = clamp((298 * y + 409 * v + 128) >> 8);
                    int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * y + 516 * u + 128) >> 8);
                    pixels[by * bw + bx] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, bw, bh, Bitmap.Config.ARGB_8888);
            Canvas canvas = surface.lockCanvas(null);
            try {
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
            bitmap.recycle();
        } catch (RuntimeException e) {
            // the surface went away between the check and the draw
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
